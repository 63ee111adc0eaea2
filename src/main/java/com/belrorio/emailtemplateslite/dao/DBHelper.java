package com.belrorio.emailtemplateslite.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.emailtemplateslite.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for database management
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";
    /**
     * Changing this name makes the helper open a different, empty database file.
     */
    public static final String DATABASE_NAME = "email.templates"; // Name of the database
    private static final int DATABASE_VERSION = 1; // Version of the database
    private Context mContext; // App context that instantiated the helper

    public static final String TABLE_TEMPLATES = "templates"; // Name of the templates table
    public static final String COLUMN_TEMPLATE_ID = "_id"; // ID column for the templates table
    public static final String COLUMN_TEMPLATE_NAME = "name"; // Name column for the templates table
    public static final String COLUMN_TEMPLATE_DESCRIPTION = "description"; // Description column for the templates table
    public static final String COLUMN_TEMPLATE_COLOR = "color"; // Color column for the templates table
    public static final String COLUMN_TEMPLATE_TEXT = "text"; // Text column for the templates table
    public static final String COLUMN_TEMPLATE_EMAIL = "email"; // Email column for the templates table
    public static final String COLUMN_TEMPLATE_CC = "cc"; // Cc column for the templates table
    public static final String COLUMN_TEMPLATE_BCC = "bcc"; // Bcc column for the templates table
    public static final String COLUMN_TEMPLATE_SUBJECT = "subject"; // Subject column for the templates table
    /**
     * The Java name says index but the SQL column is "position".
     */
    public static final String COLUMN_TEMPLATE_INDEX = "position"; // Index column for the templates table

    // SQL sentence for creating the templates table
    private static final String SQL_CREATE_TABLE_TEMPLATES =
            "CREATE TABLE " + TABLE_TEMPLATES + "(" +
                    COLUMN_TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TEMPLATE_NAME + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_DESCRIPTION + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_COLOR + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_TEXT + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_EMAIL + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_CC + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_BCC + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_SUBJECT + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_INDEX + " INTEGER DEFAULT 0 " +
                    ");";

    /**
     * Creates a new database helper
     */
    public DBHelper(Context context) {
        // Both constructors always use DATABASE_NAME and DATABASE_VERSION.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        mContext = context;
    }

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The name and version arguments are ignored; only the factory is passed on.
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);

        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(SQL_CREATE_TABLE_TEMPLATES);
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        super.onConfigure(database);
        // Write-ahead logging is turned off so the data stays in one database file, which suits
        // copying it as a backup.
        database.disableWriteAheadLogging();
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No migration runs here; raising DATABASE_VERSION leaves the existing schema unchanged.
        Log.w(TAG,
                "Upgrading the database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Validates if the backup file corresponds to a copy of a valid database
     *
     * @param backupFile The database backup file
     * @return true if the backup is valid <br> false otherwise
     */
    public static boolean checkDbIsValid(File backupFile) {

        SQLiteDatabase dbToValidate = null;
        Cursor dummyCursor = null;
        try {
            List<Table> tablesSchema = new ArrayList<Table>();
            tablesSchema.add(new Table(TABLE_TEMPLATES, TemplateDAO.mAllColumns));

            dbToValidate = SQLiteDatabase.openDatabase(backupFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            for (Table table : tablesSchema) {
                // The query is only used to read the column names, and it works on an empty table
                // too.
                dummyCursor = dbToValidate.query(true, table.getName(), null, null, null, null, null, null, null);

                // check if all columns of the tables from the schema exist
                String[] columns = table.getColumns();
                for (String column : columns) {
                    // Throws IllegalArgumentException when a column is missing, which the catch
                    // below turns into false.
                    dummyCursor.getColumnIndexOrThrow(column);
                }

                // check if there aren't any extra columns in the database being validated
                List<String> tableColumns = Arrays.asList(table.getColumns());
                for (String column : dummyCursor.getColumnNames()) {
                    // An extra column also fails the check, so a newer or foreign schema is
                    // rejected.
                    if (!tableColumns.contains(column)) {
                        return false;
                    }
                }

                dummyCursor.close();
            }
            dbToValidate.close();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            return false;
        } catch (SQLiteException sqle) {
            sqle.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Also closes them when a column check returns early or throws
            if (dummyCursor != null && !dummyCursor.isClosed()) {
                dummyCursor.close();
            }
            if (dbToValidate != null && dbToValidate.isOpen()) {
                dbToValidate.close();
            }
        }

        return true;
    }
}
