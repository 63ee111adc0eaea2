/*
 * Drives the favorites home-screen widget. System updates, null-action broadcasts and the refresh
 * button all end in onUpdate, which rebuilds the RemoteViews of each placed widget. Each widget
 * gets a remote adapter bound to FavoritesWidgetService, an ACTION_SENDTO pending-intent template
 * that the rows fill in, and an empty-list message chosen from a fresh TemplateDAO query. It also
 * gets two buttons whose broadcasts come back to onReceive as OPEN_APP and REFRESH_LIST.
 */
package com.belrorio.emailtemplateslite.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.belrorio.emailtemplateslite.ListTemplatesActivity;
import com.belrorio.emailtemplateslite.R;
import com.belrorio.emailtemplateslite.dao.TemplateDAO;
import com.belrorio.emailtemplateslite.model.Template;
import com.belrorio.emailtemplateslite.util.Globals;

import java.util.List;

public class FavoritesWidgetProvider extends AppWidgetProvider {
    /**
     * These action strings are set by getPendingSelfIntent and matched in onReceive.
     */
    private static final String OPEN_APP = "com.belrorio.emailtemplateslite.OPEN_APP";
    private static final String REFRESH_LIST = "com.belrorio.emailtemplateslite.REFRESH_LIST";

    private List<Template> mListTemplates;
    private TemplateDAO mTemplateDao;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches standard widget broadcasts such as APPWIDGET_UPDATE to
        // onUpdate; the checks below handle only this provider's own actions.
        super.onReceive(context, intent);
        final String action = intent.getAction();
        if (action == null) {
            updateWidgets(context);
        } else if (action.equals(OPEN_APP)) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
            // context rather than from an activity.
            Globals.startGenericActivity(context, null, Intent.FLAG_ACTIVITY_NEW_TASK, ListTemplatesActivity.class);
        } else if (action.equals(REFRESH_LIST)) {
            updateWidgets(context);
        }
    }

    public void updateWidgets(Context context) {
        try {
            ComponentName thisWidget = new ComponentName(context, FavoritesWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // All instances of this provider are looked up, so a refresh from one widget updates
            // every placed copy.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        } catch (Exception e) {
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Nothing is built when Globals.isValidValue rejects the id array.
        if (!Globals.isValidValue(appWidgetIds)) {
            return;
        }
        mTemplateDao = new TemplateDAO(context);
        // This list only decides whether the empty message is shown; the rows themselves are
        // loaded separately by the factory.
        mListTemplates = mTemplateDao.getAllTemplates();

        for (int i = 0; i < appWidgetIds.length; ++i) {
            Intent intent = new Intent(context, FavoritesWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Unique data per widget so the intents are not treated as equal
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_list_favorites);
            widget.setRemoteAdapter(R.id.lFavorites, intent);
            // One template intent serves the whole list, and each row's fill-in intent from the
            // factory supplies its own data.
            widget.setPendingIntentTemplate(R.id.lFavorites, PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_SENDTO), PendingIntent.FLAG_UPDATE_CURRENT));

            // A null result is treated the same as an empty list.
            boolean emptyList = mListTemplates == null || (mListTemplates != null && mListTemplates.isEmpty());
            widget.setViewVisibility(R.id.tEmptyList, emptyList ? View.VISIBLE : View.GONE);
            widget.setViewVisibility(R.id.lFavorites, emptyList ? View.GONE : View.VISIBLE);

            widget.setOnClickPendingIntent(R.id.vOpenApp, getPendingSelfIntent(context, OPEN_APP));
            widget.setOnClickPendingIntent(R.id.vRefreshList, getPendingSelfIntent(context, REFRESH_LIST));

            appWidgetManager.updateAppWidget(appWidgetIds[i], widget);
            // This notification triggers each factory's onDataSetChanged, so the rows reload to
            // match the query above.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.lFavorites);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, FavoritesWidgetProvider.class);
        intent.setAction(action);
        // Both buttons use request code 0, but their intents differ in action, so they get two
        // distinct PendingIntents.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
