/*
 * Exercises backup and restore from the settings screen under Robolectric, plus the schema check
 * that decides whether a file counts as the app's database. choose() clicks a button, takes the
 * document request the activity started for a result and answers it with RESULT_OK and a file URI
 * from the temporary folder, in place of the system picker. The main test runs the full cycle:
 * seed two templates, back up, delete all from the list screen, restore. It then expects a success
 * toast, a broadcast to the favorites widget and the original rows back.
 * ListTemplatesActivityTest's helpers do the seeding, starting and row reading.
 */
package com.belrorio.emailtemplateslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belrorio.emailtemplateslite.dao.DBHelper;
import com.belrorio.emailtemplateslite.util.Constants;
import com.belrorio.emailtemplateslite.widget.FavoritesWidgetProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    private static void choose(SettingsActivity settings, int button, File document) {
        settings.findViewById(button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    }

    @Test
    public void backupCanBeRestoredAndTheListReloads() throws Exception {
        ListTemplatesActivityTest.seed(context, "Kept", "Also kept");
        ActivityController<ListTemplatesActivity> list = ListTemplatesActivityTest.start();
        shadowOf(list.get()).clickMenuItem(R.id.settings);
        Intent open = shadowOf(list.get()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        settings.findViewById(R.id.bBackup).performClick();
        // peek leaves the request queued so the get call below can still take it; the intent must
        // ask to create a document titled with the backup database name.
        Intent create = shadowOf(settings).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(Constants.BACKUP_DATABASE_NAME, create.getStringExtra(Intent.EXTRA_TITLE));
        File backup = folder.newFile();
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        assertEquals(context.getString(R.string.backup_successful), ShadowToast.getTextOfLatestToast());
        // The written file must pass DBHelper's exact-columns check, which is tested on its own
        // below.
        assertTrue(DBHelper.checkDbIsValid(backup));

        shadowOf(list.get()).clickMenuItem(R.id.deleteAllTemplates);
        ListTemplatesActivityTest.clickDialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertTrue(ListTemplatesActivityTest.rows(list.get()).isEmpty());

        // Earlier broadcasts are cleared so that index 0 below is the one sent during the restore.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        choose(settings, R.id.bRestore, backup);
        assertEquals(context.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
        Intent widgetRefresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(FavoritesWidgetProvider.class.getName(), widgetRefresh.getComponent().getClassName());
        // The list is paused and resumed to make it reload, and the rows must come back in their
        // seeded order.
        list.pause().resume();
        assertEquals(Arrays.asList("Kept", "Also kept"), ListTemplatesActivityTest.rows(list.get()));
    }

    @Test
    public void restoreRefusesAFileThatIsNotTheAppsDatabase() throws Exception {
        ListTemplatesActivityTest.seed(context, "Still here");
        File notADb = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(notADb)) {
            out.write("just some text".getBytes());
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        choose(settings, R.id.bRestore, notADb);
        assertEquals(context.getString(R.string.invalid_database), ShadowToast.getTextOfLatestToast());
        // dataChanged staying false means the refused file was not counted as a change to the
        // data.
        assertFalse(com.belrorio.emailtemplateslite.util.BackupHelper.dataChanged);
    }

    private File database(String columns) {
        // The hash of the column list names the file, so each distinct schema in the check test
        // gets its own database instead of reusing an earlier table.
        File file = new File(folder.getRoot(), "db" + columns.hashCode());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE templates (" + columns + ")");
        db.close();
        return file;
    }

    @Test
    public void checkDbIsValidWantsExactlyTheTemplatesColumns() {
        String all = "_id INTEGER PRIMARY KEY, name TEXT, description TEXT, color TEXT, text TEXT, email TEXT, cc TEXT, bcc TEXT, subject TEXT, position INTEGER";
        assertTrue(DBHelper.checkDbIsValid(database(all)));
        assertFalse(DBHelper.checkDbIsValid(database(all.replace(", bcc TEXT", ""))));
        assertFalse(DBHelper.checkDbIsValid(database(all + ", favorite INTEGER")));
        assertFalse(DBHelper.checkDbIsValid(new File(folder.getRoot(), "missing")));
    }
}
