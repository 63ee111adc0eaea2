/*
 * Robolectric tests that drive AddTemplateActivity the way a user does. They open it from the
 * list, save new and edited templates, and check validation, duplicate names, the no-recipient
 * confirmation, the ten-template cap for free users, the send intent, the e-mail string helpers
 * and the contact pickers. They reuse ListTemplatesActivityTest's seed, start, rows and
 * clickDialogButton helpers. Contact lookups are answered by the Contacts provider declared here.
 */
package com.belrorio.emailtemplateslite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.emailtemplateslite.dao.TemplateDAO;
import com.belrorio.emailtemplateslite.model.Template;
import com.belrorio.emailtemplateslite.util.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AddTemplateActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetSorting() {
        // sortingContext is a static field on ListTemplatesActivity, so it outlives each test. In
        // sort mode a row's edit button picks a template instead of opening the editor, so the
        // flag is cleared first to keep earlier tests from changing these ones.
        ListTemplatesActivity.sortingContext = false;
    }

    /** Opens the editor the way the list's Add menu item does. */
    private AddTemplateActivity openFromList(ListTemplatesActivity list) {
        // The editor is built from the exact intent the list started, so any extras the list adds,
        // such as the list size, reach it just as they would in the app.
        shadowOf(list).clickMenuItem(R.id.addTemplate);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(AddTemplateActivity.class, intent).setup().get();
    }

    private static void fill(Activity editor, int field, String value) {
        ((EditText) editor.findViewById(field)).setText(value);
    }

    private static void save(AddTemplateActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.saveTemplate);
        // Idling the main looper runs any work the save queued before the test checks toasts,
        // dialogs or whether the editor is finishing.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void addSavesTheTemplateWithItsColourAndShowsItOnTheList() {
        // "Old" is seeded with index 0, so the new template is expected to be stored with index 1,
        // the next index after the last template.
        ListTemplatesActivityTest.seed(context, "Old");
        ActivityController<ListTemplatesActivity> list = ListTemplatesActivityTest.start();
        AddTemplateActivity editor = openFromList(list.get());
        fill(editor, R.id.eName, "Weekly report");
        fill(editor, R.id.eEmail, "boss@mail.example");
        fill(editor, R.id.eText, "Here it is.");
        LinearLayout colors = (LinearLayout) ((HorizontalScrollView) editor.findViewById(R.id.hColors)).getChildAt(0);
        // The editor draws one colour circle for each entry of the colors_array resource.
        assertEquals(context.getResources().getStringArray(R.array.colors_array).length, colors.getChildCount());
        Drawable circle = ((ImageView) colors.getChildAt(0)).getDrawable();
        assertTrue(circle != null);
        // This selects the fourth circle; the assertion below expects the saved colour to be
        // "blue".
        colors.getChildAt(3).performClick();
        save(editor);

        assertTrue(editor.isFinishing());
        Intent back = shadowOf(editor).getNextStartedActivity();
        // The editor ends by starting the list again. Passing that intent to the running list
        // through newIntent is expected to show the new row after "Old".
        list.newIntent(back);
        assertEquals(Arrays.asList("Old", "Weekly report"), ListTemplatesActivityTest.rows(list.get()));
        // get(1) relies on getAllTemplates returning rows in stored order, where the new template
        // comes after "Old".
        Template saved = new TemplateDAO(context).getAllTemplates().get(1);
        assertEquals("blue", saved.getColor());
        assertEquals(1, saved.getIndex());
    }

    @Test
    public void editUpdatesInPlaceOrAddsANewOneAndAsksBeforeLeavingChanges() {
        ListTemplatesActivityTest.seed(context, "A", "B");
        ActivityController<ListTemplatesActivity> list = ListTemplatesActivityTest.start();
        ListView rows = list.get().findViewById(R.id.lTemplates);
        // Outside sort mode, a row's edit button starts the editor with that row's stored fields
        // already filled in.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.bEdit).performClick();
        Intent edit = shadowOf(list.get()).getNextStartedActivity();

        AddTemplateActivity editor = Robolectric.buildActivity(AddTemplateActivity.class, edit).setup().get();
        assertEquals("a@mail.example", ((EditText) editor.findViewById(R.id.eEmail)).getText().toString());
        fill(editor, R.id.eName, "A2");
        // Pressing back after a change asks the service_changed_exit question instead of
        // finishing. The neutral button is pressed next, and the editor stays open for the save
        // below.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(editor.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(context.getString(R.string.service_changed_exit), message.getText().toString());
        ListTemplatesActivityTest.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        // Saving an existing template shows a list dialog. Item 0 updates the row in place, which
        // gives rows "A2" and "B". Item 1, chosen further down, adds a copy, which gives three
        // rows.
        save(editor);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        list.newIntent(shadowOf(editor).getNextStartedActivity());
        assertEquals(Arrays.asList("A2", "B"), ListTemplatesActivityTest.rows(list.get()));

        // A second editor is built from the same edit intent, so it starts again from the stored
        // "A" rather than from the earlier change.
        AddTemplateActivity copy = Robolectric.buildActivity(AddTemplateActivity.class, edit).setup().get();
        fill(copy, R.id.eName, "A3");
        save(copy);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        list.newIntent(shadowOf(copy).getNextStartedActivity());
        assertEquals(3, ListTemplatesActivityTest.rows(list.get()).size());
    }

    @Test
    public void editorChecksNameRecipientTextAndDuplicates() {
        ListTemplatesActivityTest.seed(context, "Taken", "Other");
        ActivityController<ListTemplatesActivity> list = ListTemplatesActivityTest.start();
        AddTemplateActivity editor = openFromList(list.get());
        fill(editor, R.id.eText, "no name");
        // Body text without a name is refused with the empty_fields toast.
        save(editor);
        assertEquals(context.getString(R.string.empty_fields_message), ShadowToast.getTextOfLatestToast());
        fill(editor, R.id.eName, "Named");
        fill(editor, R.id.eText, "");
        fill(editor, R.id.eSubject, "subject alone");
        // A name and a subject without body text is refused the same way, so the subject alone
        // does not count as the template's text.
        save(editor);
        assertEquals(context.getString(R.string.empty_fields_message), ShadowToast.getTextOfLatestToast());

        fill(editor, R.id.eName, "Taken");
        fill(editor, R.id.eEmail, "x@mail.example");
        save(editor);
        // A new template may not reuse an existing name. The toast quotes the name, and the editor
        // stays open.
        assertEquals("\"Taken\" " + context.getString(R.string.template_already_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        ListView rows = list.get().findViewById(R.id.lTemplates);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.bEdit).performClick();
        AddTemplateActivity update = Robolectric.buildActivity(AddTemplateActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
        fill(update, R.id.eName, "Other");
        // Updating row 0 ("Taken") to the name of the other template is refused. Keeping its own
        // name passes and finishes the editor, so the duplicate check leaves out the template
        // being edited.
        save(update);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertFalse(update.isFinishing());
        fill(update, R.id.eName, "Taken");
        save(update);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertTrue(update.isFinishing());
    }

    @Test
    public void aTemplateWithoutRecipientIsSavedOnlyAfterConfirmation() {
        ActivityController<ListTemplatesActivity> list = ListTemplatesActivityTest.start();
        AddTemplateActivity editor = openFromList(list.get());
        fill(editor, R.id.eName, "Note");
        fill(editor, R.id.eText, "Body");
        // With a name and text but no recipient, saving first asks for confirmation. Only the
        // positive button saves the template and finishes the editor.
        save(editor);
        assertFalse(editor.isFinishing());
        ListTemplatesActivityTest.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals("Note", new TemplateDAO(context).getAllTemplates().get(0).getName());
    }

    @Test
    public void aFreeUserWithTenTemplatesGetsThePremiumScreen() {
        // An EXTRA_LIST_SIZE of 10 means a free user is at the cap. Saving then opens
        // PremiumActivity, and the empty DAO result shows that nothing was stored.
        Intent intent = new Intent(context, AddTemplateActivity.class).putExtra(ListTemplatesActivity.EXTRA_LIST_SIZE, 10);
        AddTemplateActivity editor = Robolectric.buildActivity(AddTemplateActivity.class, intent).setup().get();
        fill(editor, R.id.eName, "Eleventh");
        fill(editor, R.id.eText, "Body");
        save(editor);
        assertEquals(PremiumActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new TemplateDAO(context).getAllTemplates().isEmpty());
    }

    @Test
    public void sendOpensTheComposerWithTheEditorsFields() {
        // Built without an intent, the editor starts blank and is not tied to any stored template.
        AddTemplateActivity editor = Robolectric.buildActivity(AddTemplateActivity.class).setup().get();
        fill(editor, R.id.eEmail, "a@mail.example,b@mail.example");
        fill(editor, R.id.eBccEmail, "c@mail.example");
        fill(editor, R.id.eSubject, "Hi");
        shadowOf(editor).clickMenuItem(R.id.sendTemplate);
        Intent email = shadowOf(editor).getNextStartedActivity();
        // The comma-separated To field becomes one array entry per address. An empty Cc field
        // gives no EXTRA_CC at all rather than an empty array.
        assertArrayEquals(new String[]{"a@mail.example", "b@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(email.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[]{"c@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void formattedEmailArrayAppendsWithACommaAndGlobalsSplitsIt() {
        // Empty or null existing text yields just the new address; otherwise ", " joins the two.
        // getEmailStringArray splits on the bare comma, so "a@x, b@x" keeps the leading space on "
        // b@x". A trailing comma gives an empty last entry, and an empty string gives null.
        assertEquals("b@x", AddTemplateActivity.getFormattedEmailArray("", "b@x"));
        assertEquals("b@x", AddTemplateActivity.getFormattedEmailArray(null, "b@x"));
        assertEquals("a@x, b@x", AddTemplateActivity.getFormattedEmailArray("a@x", "b@x"));
        assertArrayEquals(new String[]{"a@x", " b@x"}, Globals.getEmailStringArray("a@x, b@x"));
        assertArrayEquals(new String[]{"a@x", ""}, Globals.getEmailStringArray("a@x,"));
        assertNull(Globals.getEmailStringArray(""));
    }

    /** Contacts with their e-mail rows, keyed by contact id, answered as the contacts provider does. */
    public static class Contacts extends ContentProvider {
        /**
         * The map is static so the test can fill it before Robolectric creates the provider
         * instance that reads it.
         */
        static final Map<String, String[]> EMAILS = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query is answered with a single Email.DATA1 column, one row per address stored
            // under args[0]. An id with no entry gives an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA1});
            // args[0] is taken as the contact id, so the editor's query is expected to pass that
            // id as its first selection argument.
            for (String email : EMAILS.getOrDefault(args[0], new String[0])) {
                cursor.addRow(new Object[]{email});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready. The write methods below do nothing,
            // because the tests only read contacts.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The helper clicks a contact button and checks that an ACTION_PICK intent was started for a
     * result. It then answers with a contact Uri whose last path segment is the id the fake
     * provider looks up.
     */
    private void pick(AddTemplateActivity editor, int button, String contactId) {
        editor.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    @Test
    public void contactButtonsAskForThePermissionThenAppendThePickedAddress() throws Exception {
        // Registering under the contacts authority sends the editor's ContactsContract queries to
        // the fake provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Contacts.EMAILS.put("1", new String[]{"ann@mail.example"});
        Contacts.EMAILS.put("2", new String[]{"bob@home.example", "bob@work.example"});
        // Contact "3" has no addresses, to exercise the no_email_address case.
        Contacts.EMAILS.put("3", new String[0]);
        AddTemplateActivity editor = Robolectric.buildActivity(AddTemplateActivity.class).setup().get();

        // The first click only requests READ_CONTACTS. The permission is granted afterwards, so
        // the later clicks go straight to the picker.
        editor.findViewById(R.id.bContacts).performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(editor).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        fill(editor, R.id.eEmail, "me@mail.example");
        pick(editor, R.id.bContacts, "1");
        assertEquals("me@mail.example, ann@mail.example", ((EditText) editor.findViewById(R.id.eEmail)).getText().toString());

        // A contact with two addresses brings up a choice dialog. Item 1 puts the second address
        // into the empty Cc field with no separator.
        pick(editor, R.id.bCcContacts, "2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        assertEquals("bob@work.example", ((EditText) editor.findViewById(R.id.eCcEmail)).getText().toString());

        // A contact without addresses only shows a toast, and the Bcc field stays empty.
        pick(editor, R.id.bBccContacts, "3");
        assertEquals(context.getString(R.string.no_email_address), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) editor.findViewById(R.id.eBccEmail)).getText().toString());
    }
}
