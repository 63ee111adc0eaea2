/*
 * Checks the favourites home-screen widget end to end. A widget created before any template exists
 * shows its empty text. After seeding, the refresh view redraws it with the list. The widget
 * service's row factory builds a row from the stored template, and the open-app view launches
 * ListTemplatesActivity.
 */
package com.belrorio.emailtemplateslite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.belrorio.emailtemplateslite.widget.FavoritesWidgetProvider;
import com.belrorio.emailtemplateslite.widget.FavoritesWidgetService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class FavoritesWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void widgetListsTemplatesRedrawsOnRefreshAndOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The shadow manager creates a widget instance from the provider and inflates its layout,
        // so its views can be read directly.
        int id = widgets.createWidget(FavoritesWidgetProvider.class, R.layout.widget_list_favorites);
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.tEmptyList).getVisibility());

        ListTemplatesActivityTest.seed(context, "Invoice");
        // The template is added after the widget was created, so the widget shows it only after
        // the refresh view is clicked. Idling runs the resulting update before the views are read
        // again.
        widgets.getViewFor(id).findViewById(R.id.vRefreshList).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.tEmptyList).getVisibility());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.lFavorites).getVisibility());

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(FavoritesWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        rows.onCreate();
        assertEquals(1, rows.getCount());
        // The RemoteViews for a row are applied into a throwaway FrameLayout to get real views
        // whose text can be checked.
        View row = rows.getViewAt(0).apply(context, new FrameLayout(context));
        assertEquals("Invoice", ((TextView) row.findViewById(R.id.tName)).getText().toString());
        assertEquals("invoice@mail.example", ((TextView) row.findViewById(R.id.tEmail)).getText().toString());
        // The seeded template has an empty Cc, so its Cc line is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.lCcEmail).getVisibility());

        widgets.getViewFor(id).findViewById(R.id.vOpenApp).performClick();
        shadowOf(getMainLooper()).idle();
        // The launch is read from the application's shadow, since the widget starts the activity
        // without an activity of its own.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ListTemplatesActivity.class.getName(), opened.getComponent().getClassName());
    }
}
