/*
 * Backs up and restores the app's SQLite database file through content URIs. Export streams the
 * current database file out to the URI. Import first copies the URI's content into a temp file so
 * DBHelper.checkDbIsValid can inspect it, then deletes that copy. Only if the content is valid
 * does it stream the URI again over the live database file, notify the favorites widget and set
 * dataChanged. Both directions catch every exception and report the outcome with a short toast.
 */
package com.belrorio.emailtemplateslite.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.belrorio.emailtemplateslite.R;
import com.belrorio.emailtemplateslite.dao.DBHelper;
import com.belrorio.emailtemplateslite.widget.FavoritesWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupHelper {

    /**
     * Set to true after a successful restore and never reset in this class, so other code can read
     * it to learn that the stored data was replaced.
     */
    public static boolean dataChanged = false;

    /**
     * Chunk size in bytes for every copy loop below; for example, a 2500-byte file is copied as
     * 1024, 1024 and 452 bytes.
     */
    public static final int BUFFER_SIZE = 1024;

    public static void exportDb(Uri uri, Context context) {

        Resources resources = context.getResources();

        try {

            File currentDb = getDb(context);

            exportFile(currentDb, uri, context);

            Toast.makeText(context, resources.getString(R.string.backup_successful), Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.backup_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    public static void importDb(Uri uri, Context context) {

        Resources resources = context.getResources();

        try {

            // The URI is read twice, once into this temp copy for validation and once more by
            // importFile, so the content behind it must still be readable the second time.
            File importedDb = getFileFromUri(uri, context);

            boolean isDbValid = DBHelper.checkDbIsValid(importedDb);
            // The temp copy is deleted before the result is checked, so it is removed for valid
            // and invalid files alike; if checkDbIsValid throws, the catch skips this delete.
            importedDb.delete();

            if (isDbValid) {

                File currentDb = getDb(context);

                importFile(currentDb, uri, context);

                // The explicit broadcast to FavoritesWidgetProvider carries no action and lets the
                // widget react to the replaced data.
                context.sendBroadcast(new Intent(context, FavoritesWidgetProvider.class));

                dataChanged = true;

                Toast.makeText(context, resources.getString(R.string.restore_successful), Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(context, resources.getString(R.string.invalid_database), Toast.LENGTH_SHORT).show();

            }

        } catch (Exception e) {
            Toast.makeText(context, resources.getString(R.string.restore_failed), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    public static File getDb(Context context) {
        // Resolves the app's private database path for DBHelper.DATABASE_NAME and wraps it in a
        // File.
        String currentDbPath = context.getDatabasePath(DBHelper.DATABASE_NAME).toString();
        return new File(currentDbPath);
    }

    public static void exportFile(File inputFile, Uri uri, Context context) throws IOException {
        InputStream in = new FileInputStream(inputFile);
        // The nested try/finally closes the output first and then the input, even when the copy
        // throws, and the IOException still reaches the caller.
        try {
            OutputStream out = context.getContentResolver().openOutputStream(uri);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                // read returns -1 at the end of the stream, which ends the loop; only the len
                // bytes actually read are written, so a short final chunk is not padded.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void importFile(File outputFile, Uri uri, Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            // Opening the FileOutputStream replaces the current contents of the database file
            // before any byte is copied.
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // Copies the content behind the uri into a temporary file
    public static File getFileFromUri(Uri uri, Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The file is created in the default temp directory with an empty suffix; importDb deletes
        // it once validated.
        File outputFile = File.createTempFile("sqlite", "");
        // Uses the same copy loop as exportFile and importFile, writing into the temp file.
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return outputFile;
    }
}
