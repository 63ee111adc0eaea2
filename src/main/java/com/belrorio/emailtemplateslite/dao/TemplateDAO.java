package com.belrorio.emailtemplateslite.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.emailtemplateslite.model.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO class for Templates management
 */
public class TemplateDAO {

    public static final String TAG = "TemplateDAO";
    /**
     * This column list is also the schema that DBHelper.checkDbIsValid checks backups against, so
     * adding a column here changes what backups must contain.
     */
    public static String[] mAllColumns = {DBHelper.COLUMN_TEMPLATE_ID, DBHelper.COLUMN_TEMPLATE_NAME, DBHelper.COLUMN_TEMPLATE_DESCRIPTION, DBHelper.COLUMN_TEMPLATE_COLOR, DBHelper.COLUMN_TEMPLATE_TEXT, DBHelper.COLUMN_TEMPLATE_EMAIL, DBHelper.COLUMN_TEMPLATE_CC, DBHelper.COLUMN_TEMPLATE_BCC, DBHelper.COLUMN_TEMPLATE_SUBJECT, DBHelper.COLUMN_TEMPLATE_INDEX};

    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    private Context mContext;

    public TemplateDAO(Context context) {
        mDbHelper = new DBHelper(context);
        mContext = context;
        try {
            // Opening here means the DAO can be used right after it is built; getWritableDatabase
            // also runs onCreate on first use.
            open();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * Inserts a new template into the database <br> Returns the inserted template if successful
     *
     * @param name        Template name
     * @param description Template description
     * @param color       Template color
     * @param text        Template text
     * @param email       Template email
     * @param cc          Template carbon copy
     * @param bcc         Template blind carbon copy
     * @param subject     Template email subject
     * @param index       Template index
     * @return the inserted template
     */
    public Template createTemplate(String name, String description, String color, String text, String email, String cc, String bcc, String subject, long index) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_TEMPLATE_NAME, name);
        values.put(DBHelper.COLUMN_TEMPLATE_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_TEMPLATE_COLOR, color);
        values.put(DBHelper.COLUMN_TEMPLATE_TEXT, text);
        values.put(DBHelper.COLUMN_TEMPLATE_EMAIL, email);
        values.put(DBHelper.COLUMN_TEMPLATE_CC, cc);
        values.put(DBHelper.COLUMN_TEMPLATE_BCC, bcc);
        values.put(DBHelper.COLUMN_TEMPLATE_SUBJECT, subject);
        values.put(DBHelper.COLUMN_TEMPLATE_INDEX, index);
        long insertID = mDatabase.insert(DBHelper.TABLE_TEMPLATES, null, values);
        // Reads the row back by its new id so the returned template holds what was actually
        // stored, including the generated _id.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_TEMPLATES, mAllColumns, DBHelper.COLUMN_TEMPLATE_ID + " = " + insertID, null, null, null, null); // table, mAllColumns, whereClause, whereArgs, groupBy, having, orderBy
        cursor.moveToFirst();
        Template newTemplate = cursorToTemplate(cursor);
        cursor.close();

        return newTemplate;
    }

    public void updateAllTemplates(int value, String column) {
        // The column name and value are pasted into the SQL text, so column has to be one of the
        // DBHelper column constants.
        String updateQuery = "UPDATE " + DBHelper.TABLE_TEMPLATES + " SET " + column + " = " + String.valueOf(value);
        mDatabase.execSQL(updateQuery);
    }

    public void updateTemplate(int value, long templateID, String column) {
        // Only the row whose _id matches is changed; with no match nothing is updated and no error
        // is raised.
        String updateQuery = "UPDATE " + DBHelper.TABLE_TEMPLATES + " SET " + column + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_TEMPLATE_ID + " = " + String.valueOf(templateID);
        mDatabase.execSQL(updateQuery);
    }

    public void updateTemplate(long value, long templateID, String column) {
        String updateQuery = "UPDATE " + DBHelper.TABLE_TEMPLATES + " SET " + column + " = " + String.valueOf(value) + " WHERE " + DBHelper.COLUMN_TEMPLATE_ID + " = " + String.valueOf(templateID);
        mDatabase.execSQL(updateQuery);
    }

    /**
     * Updates a specific template  <br> Returns the number of rows successfully updated, otherwise 0.
     *
     * @param name        Template name
     * @param description Template description
     * @param color       Template color
     * @param text        Template text
     * @param email       Template email
     * @param cc          Template carbon copy
     * @param bcc         Template blind carbon copy
     * @param subject     Template email subject
     * @param index       Template index
     * @param templateID  ID of the template to be updated
     * @return number of rows successfully updated, otherwise 0.
     */
    public int updateTemplate(String name, String description, String color, String text, String email, String cc, String bcc, String subject, long index, long templateID) {
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_TEMPLATE_NAME, name);
        values.put(DBHelper.COLUMN_TEMPLATE_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_TEMPLATE_COLOR, color);
        values.put(DBHelper.COLUMN_TEMPLATE_TEXT, text);
        values.put(DBHelper.COLUMN_TEMPLATE_EMAIL, email);
        values.put(DBHelper.COLUMN_TEMPLATE_CC, cc);
        values.put(DBHelper.COLUMN_TEMPLATE_BCC, bcc);
        values.put(DBHelper.COLUMN_TEMPLATE_SUBJECT, subject);
        values.put(DBHelper.COLUMN_TEMPLATE_INDEX, index);

        // Updating template
        return mDatabase.update(DBHelper.TABLE_TEMPLATES, values, DBHelper.COLUMN_TEMPLATE_ID + " = ?", new String[]{String.valueOf(templateID)});
    }

    public void deleteTemplate(Template template) {
        // A null template is ignored silently.
        if (template == null) {
            return;
        }
        long templateID = template.getId();
        mDatabase.delete(DBHelper.TABLE_TEMPLATES, DBHelper.COLUMN_TEMPLATE_ID + " = " + templateID, null);
    }

    public void deleteAllTemplates() {
        mDatabase.execSQL("DELETE FROM " + DBHelper.TABLE_TEMPLATES);
    }

    public List<Template> getAllTemplates() {
        List<Template> templatesList = new ArrayList<Template>(); // The list to hold all templates that are fetched from database
        // Rows come back sorted by the position column, which gives the list its user-defined
        // order.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_TEMPLATES, mAllColumns, null, null, null, null, DBHelper.COLUMN_TEMPLATE_INDEX); // table, mAllColumns, whereClause, whereArgs, groupBy, having, orderBy
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) // loop through all rows and generate a template for each row then add to the list
        {
            Template template = cursorToTemplate(cursor);
            templatesList.add(template);
            cursor.moveToNext();
        }
        cursor.close();

        return templatesList;
    }

    /**
     * Check if a template with the name passed as param already exists in the database
     *
     * @param name Template name to be validated
     * @return the ID of the template with this name if it exists, otherwise -1
     */
    public long templateExists(String name) {
        long templateId = -1;
        Cursor cursor = mDatabase.query(DBHelper.TABLE_TEMPLATES, new String[]{DBHelper.COLUMN_TEMPLATE_ID}, DBHelper.COLUMN_TEMPLATE_NAME + " = ?", new String[]{name}, null, null, null);
        // Returns the id of the first match only; if names are duplicated the other ids are never
        // seen.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            templateId = cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_ID));
        }
        cursor.close();

        return templateId;
    }

    /**
     * Fetches the template from the current cursor position and returns it
     *
     * @param cursor Cursor to be transformed into a Template
     * @return returns the parsed Template
     */
    private Template cursorToTemplate(Cursor cursor) {
        // Returns null for an empty cursor, so createTemplate returns null when the insert failed
        // and no row was found.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        Template template = new Template();
        try {
            int index;

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_ID);
            // Without an _id column there is no template; the other columns are optional and stay
            // unset if missing.
            if (index == -1) {
                return null;
            }
            template.setId(cursor.getLong(index));

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_NAME);
            if (index != -1) {
                template.setName(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_DESCRIPTION);
            if (index != -1) {
                template.setDescription(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_COLOR);
            if (index != -1) {
                template.setColor(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_TEXT);
            if (index != -1) {
                template.setText(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_EMAIL);
            if (index != -1) {
                template.setEmail(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_CC);
            if (index != -1) {
                template.setCc(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_BCC);
            if (index != -1) {
                template.setBcc(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_SUBJECT);
            if (index != -1) {
                template.setSubject(cursor.getString(index));
            }

            index = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_INDEX);
            if (index != -1) {
                template.setIndex(cursor.getLong(index));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return template;
    }
}
