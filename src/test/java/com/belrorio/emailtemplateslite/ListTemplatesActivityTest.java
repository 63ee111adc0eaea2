/*
 * Robolectric tests of the template list. They cover load order and the empty text, tapping a row
 * to compose, deletion, sort mode, the next-index helper, ad consent and the banner, premium
 * detection, the free ten-template cap, and the menu links. The static helpers here (seed, start,
 * rows, clickDialogButton) are shared with the other test classes. ListTemplatesActivity keeps its
 * sorting state in static fields, so each test resets those first.
 */
package com.belrorio.emailtemplateslite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.belrorio.emailtemplateslite.dao.TemplateDAO;
import com.belrorio.emailtemplateslite.model.Template;
import com.belrorio.emailtemplateslite.util.Globals;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListTemplatesActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void resetSorting() {
        ListTemplatesActivity.sortingContext = false;
        // A test that stopped midway through a move would leave a picked template in these fields
        // and change the first tap of the next test.
        ListTemplatesActivity.templateToMove = null;
        ListTemplatesActivity.templateToReorder = null;
    }

    static void seed(Context context, String... names) {
        TemplateDAO dao = new TemplateDAO(context);
        for (int i = 0; i < names.length; i++) {
            dao.createTemplate(names[i], "", "red", "Text " + names[i], names[i].toLowerCase() + "@mail.example", "", "", "Subject " + names[i], i);
        }
        dao.close();
    }

    static ActivityController<ListTemplatesActivity> start() {
        ActivityController<ListTemplatesActivity> controller = Robolectric.buildActivity(ListTemplatesActivity.class).setup();
        // setup runs the activity's lifecycle up to resume. Idling then runs any work queued
        // during startup, so the list is filled before the test reads it.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    static List<String> rows(ListTemplatesActivity activity) {
        ListView list = activity.findViewById(R.id.lTemplates);
        List<String> names = new ArrayList<>();
        // A hidden list counts as empty, so an empty screen returns an empty list rather than
        // reading the adapter.
        if (list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                names.add(((Template) list.getAdapter().getItem(i)).getName());
            }
        }
        return names;
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void clickEdit(ListTemplatesActivity activity, int row) {
        ListView list = activity.findViewById(R.id.lTemplates);
        // This builds a fresh view for the row and clicks its edit button. In sort mode that click
        // selects the template instead of opening the editor.
        list.getAdapter().getView(row, null, list).findViewById(R.id.bEdit).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startShowsStoredTemplatesInOrderOrTheEmptyText() {
        ListTemplatesActivity empty = start().get();
        assertTrue(rows(empty).isEmpty());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tEmptyListTemplates).getVisibility());

        TemplateDAO dao = new TemplateDAO(context);
        dao.createTemplate("Second", "", "red", "t", "", "", "", "", 5);
        // The templates are created in the opposite order to their indexes, 5 then 2. The list
        // shows "First" before "Second", so rows follow the stored index, not the insertion order.
        dao.createTemplate("First", "", "red", "t", "", "", "", "", 2);
        dao.close();
        ListTemplatesActivity activity = start().get();
        assertEquals(Arrays.asList("First", "Second"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.tEmptyListTemplates).getVisibility());
    }

    @Test
    public void tappingARowOpensTheEmailComposerForIt() {
        seed(context, "Alpha");
        ListTemplatesActivity activity = start().get();
        ListView list = activity.findViewById(R.id.lTemplates);
        list.performItemClick(null, 0, 0);

        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The composer intent is ACTION_SENDTO with "mailto:" data, and it carries the template's
        // address, subject and text as extras.
        assertEquals("mailto:", email.getDataString());
        assertEquals("alpha@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Subject Alpha", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text Alpha", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void longPressDeletesOneTemplateAndMenuDeletesAll() {
        seed(context, "A", "B", "C");
        ListTemplatesActivity activity = start().get();
        ListView list = activity.findViewById(R.id.lTemplates);
        // A long press on position 1 ("B") asks before deleting. After the positive button, only
        // that template is gone, both on screen and in the database.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("A", "C"), rows(activity));
        assertEquals(2, new TemplateDAO(context).getAllTemplates().size());

        shadowOf(activity).clickMenuItem(R.id.deleteAllTemplates);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(activity).isEmpty());
        assertTrue(new TemplateDAO(context).getAllTemplates().isEmpty());
        assertEquals(context.getString(R.string.templates_deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sortMovesTheFirstTappedTemplateToTheSecondOnesPlace() {
        seed(context, "A", "B", "C", "D");
        ActivityController<ListTemplatesActivity> controller = start();
        ListTemplatesActivity activity = controller.get();
        // With at least two templates, the sort item turns the static sort mode on.
        shadowOf(activity).clickMenuItem(R.id.sortTemplates);
        assertTrue(ListTemplatesActivity.sortingContext);

        clickEdit(activity, 0);
        clickEdit(activity, 0);
        // Tapping the same row twice is refused with the select_different_position toast. The next
        // tap still completes a move, so the first pick is kept.
        assertEquals(context.getString(R.string.select_different_position), ShadowToast.getTextOfLatestToast());
        clickEdit(activity, 2);
        // The first tap picks the template and the second picks the place. A, picked at 0 with row
        // 2 as the target, lands at position 2: A,B,C,D becomes B,C,A,D.
        assertEquals(Arrays.asList("B", "C", "A", "D"), rows(activity));

        clickEdit(activity, 3);
        clickEdit(activity, 0);
        // D, picked at position 3 with row 0 as the target, moves to the front, giving D,B,C,A.
        assertEquals(Arrays.asList("D", "B", "C", "A"), rows(activity));
        List<String> stored = new ArrayList<>();
        for (Template template : new TemplateDAO(context).getAllTemplates()) {
            stored.add(template.getName());
        }
        // The stored order must match the screen, so each move is written to the database at once.
        assertEquals(rows(activity), stored);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ListTemplatesActivity.sortingContext);
        // The first back press leaves sort mode without finishing; only a second back press closes
        // the activity.
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sortNeedsTwoTemplatesAndRefusesInvalidMoves() {
        seed(context, "Only");
        ListTemplatesActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.sortTemplates);
        // With a single template, sort mode stays off and a toast explains why.
        assertFalse(ListTemplatesActivity.sortingContext);
        assertEquals(context.getString(R.string.not_enough_entries_to_enable_sorting), ShadowToast.getTextOfLatestToast());

        Template only = new TemplateDAO(context).getAllTemplates().get(0);
        // sortItems returns false when both arguments are the same template or when the first one
        // is null.
        assertFalse(activity.sortItems(only, only));
        assertFalse(activity.sortItems(null, only));
    }

    @Test
    public void nextListIndexFollowsTheLastTemplate() {
        // Null or empty input gives 0. Otherwise the result is the last template's index plus one
        // (7 gives 8), whatever the earlier entries hold.
        assertEquals(0, ListTemplatesActivity.getNextListIndex(null));
        assertEquals(0, ListTemplatesActivity.getNextListIndex(new ArrayList<Template>()));
        Template last = new Template();
        last.setIndex(7);
        assertEquals(8, ListTemplatesActivity.getNextListIndex(Arrays.asList(new Template(), last)));
    }

    @Test
    public void freeUserGoesThroughConsentToABannerAndCanChangeConsent() {
        ListTemplatesActivity activity = start().get();
        android.app.AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // A free user's first start shows a three-item consent dialog. Item 1 sets
        // NON_PERSONALIZED consent, and the container then shows an AdView.
        assertEquals(3, consent.getListView().getCount());
        shadowOf(consent).clickOnItem(1);
        shadowOf(getMainLooper()).idle();

        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        FrameLayout container = activity.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.changeConsent).isVisible());

        shadowOf(activity).clickMenuItem(R.id.changeConsent);
        shadowOf(getMainLooper()).idle();
        android.app.AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(again).clickOnItem(2);
        shadowOf(getMainLooper()).idle();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Choosing item 2 from the reopened dialog opens PremiumActivity, and the banner container
        // still holds exactly one view.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void premiumIsReadFromThePurchaseCheckAndLiftsAdsAndTheCap() {
        // A premium flag written straight to preferences does not last: after a start with no
        // recorded purchase, isPremiumUser is false.
        Globals.savePreferences("com.belrorio.emailtemplateslite.inapp.premium", true, "inapp", context);
        start();
        assertFalse(Globals.isPremiumUser(context));
        android.app.AlertDialog freeUsersConsent = ShadowAlertDialog.getLatestAlertDialog();

        // With a purchase recorded for the premium item, the next start reports premium. It shows
        // no new consent dialog, since the latest one is still the free run's, and it hides the
        // banner. Add opens the editor even with ten templates.
        BillingClient.recordPurchase(context, "com.belrorio.emailtemplateslite.inapp.premium");
        seed(context, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        ListTemplatesActivity activity = start().get();
        assertTrue(Globals.isPremiumUser(context));
        assertEquals(freeUsersConsent, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, activity.findViewById(R.id.ad_view_container).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.addTemplate);
        assertEquals(AddTemplateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freeUserWithTenTemplatesIsSentToThePremiumScreen() {
        seed(context, "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");
        ListTemplatesActivity activity = start().get();
        // For a free user with ten templates, Add opens PremiumActivity with unlimited_services as
        // its PREMIUM_TITLE extra.
        shadowOf(activity).clickMenuItem(R.id.addTemplate);
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals(context.getString(R.string.unlimited_services), premium.getStringExtra("PREMIUM_TITLE"));
    }

    @Test
    public void otherMenuItemsOpenTheirLinksOrSayOffline() {
        ListTemplatesActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("market://details?id=com.belrorio.emailtemplateslite", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.moreApps);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Share wraps an ACTION_SEND intent in a chooser, and its text contains the app's package
        // id.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("com.belrorio.emailtemplateslite"));

        shadowOf(activity).clickMenuItem(R.id.emailSupport);
        // Support also goes through a chooser, and the wrapped intent's subject carries the app's
        // name and version.
        Intent support = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Email Templates Lite (1.9.1)", support.getStringExtra(Intent.EXTRA_SUBJECT));

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, rate starts nothing and shows the not_online toast instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(context.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
    }
}
