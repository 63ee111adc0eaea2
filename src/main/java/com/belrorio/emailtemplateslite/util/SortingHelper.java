/*
 * Finds the first position at or after position that equals neither of the two given positions,
 * stepping up by one. For example, position 3 with taken positions 3 and 4 returns 5.
 */
package com.belrorio.emailtemplateslite.util;

public class SortingHelper {

    public static long getNewPosition(long position, long newItemToMovePosition, long newItemToReorderPosition) {
        if (position == newItemToMovePosition || position == newItemToReorderPosition) {
            return getNewPosition(position + 1, newItemToMovePosition, newItemToReorderPosition);
        } else {
            return position;
        }
    }
}
