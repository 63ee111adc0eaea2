/*
 * Checks SortingHelper.getNewPosition against four fixed cases; for example the arguments (3, 3,
 * 4) and (4, 3, 4) must both give 5, while (0, 2, 1) gives 0.
 */
package com.belrorio.emailtemplateslite;

import static org.junit.Assert.assertEquals;

import com.belrorio.emailtemplateslite.util.SortingHelper;

import org.junit.Test;

public class SortingHelperTest {

    @Test
    public void newPositionSkipsBothReservedPlaces() {
        assertEquals(0, SortingHelper.getNewPosition(0, 2, 1));
        assertEquals(5, SortingHelper.getNewPosition(3, 3, 4));
        assertEquals(5, SortingHelper.getNewPosition(4, 3, 4));
        assertEquals(2, SortingHelper.getNewPosition(2, 4, 3));
    }
}
