/*
 * Supplies the rows of the favorites widget list. It loads every template through TemplateDAO in
 * onCreate and again in each onDataSetChanged. getViewAt then builds one RemoteViews per template,
 * hiding empty fields and attaching an email fill-in intent. onCreate must run before getCount,
 * getViewAt or getItemId, because they all read the list it fills.
 */
package com.belrorio.emailtemplateslite.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.belrorio.emailtemplateslite.R;
import com.belrorio.emailtemplateslite.dao.TemplateDAO;
import com.belrorio.emailtemplateslite.model.Template;
import com.belrorio.emailtemplateslite.util.Globals;

import java.util.List;

public class FavoritesViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private List<Template> mListTemplates;
    private TemplateDAO    mTemplateDao;
    private Context        context     = null;
    private Resources      res         = null;

    private int            appWidgetId;

    public FavoritesViewsFactory(Context ctxt, Intent intent) {
        context = ctxt;
        res = ctxt.getResources();
        // The provider puts each widget's id in this extra; if the extra is absent, the value
        // falls back to INVALID_APPWIDGET_ID.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // The DAO is kept in a field so onDataSetChanged can query again without building a new
        // one.
        mTemplateDao = new TemplateDAO(context);
        mListTemplates = mTemplateDao.getAllTemplates();
    }

    @Override
    public void onDestroy() {
        if (mListTemplates != null) {
            mListTemplates.clear();
        }
    }

    @Override
    public int getCount() {
        return mListTemplates.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_list_item_favorite);
        Template template = mListTemplates.get(position);
        if (template != null) {
            views.setTextViewText(R.id.tName, template.getName());
            // A field's view stays visible only when Globals.isValidValue accepts its value;
            // otherwise it is set to GONE and takes no space in the row.
            views.setViewVisibility(R.id.tName, Globals.isValidValue(template.getName()) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.tText, template.getText());
            views.setViewVisibility(R.id.tText, Globals.isValidValue(template.getText()) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.tSubject, template.getSubject());
            views.setViewVisibility(R.id.tSubject, Globals.isValidValue(template.getSubject()) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.tEmail, template.getEmail());
            // For the three address fields, visibility is set on the enclosing view rather than on
            // the text view, so the whole row disappears with the value.
            views.setViewVisibility(R.id.lEmail, Globals.isValidValue(template.getEmail()) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.tCcEmail, template.getCc());
            views.setViewVisibility(R.id.lCcEmail, Globals.isValidValue(template.getCc()) ? View.VISIBLE : View.GONE);

            views.setTextViewText(R.id.tBccEmail, template.getBcc());
            views.setViewVisibility(R.id.lBccEmail, Globals.isValidValue(template.getBcc()) ? View.VISIBLE : View.GONE);

            try {
                // The drawable name is derived from the template's color; for example, a color
                // "red" gives "red_500_circle_drawable". getIdentifier returns 0 when no drawable
                // has that name.
                int colorId = res.getIdentifier(template.getColor() + "_500_circle_drawable", "drawable", context.getPackageName());
                views.setInt(R.id.vIndicator, "setBackgroundResource", colorId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The host merges this fill-in intent into the pending-intent template that the provider
        // sets on the list, so tapping a row uses this template's recipients, subject and text.
        Intent fillInIntent = Globals.getEmailIntent(context, template.getEmail(), template.getCc(), template.getBcc(), template.getSubject(), template.getText());
        views.setOnClickFillInIntent(R.id.vFavorite, fillInIntent);
        return views;
    }

    @Override
    public void onDataSetChanged() {
        // The host calls this after the provider's notifyAppWidgetViewDataChanged, so re-querying
        // here lets edited templates appear without recreating the factory.
        mListTemplates = mTemplateDao.getAllTemplates();
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single layout widget_list_item_favorite.
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The template's id stays with its row when templates are added or removed.
        return mListTemplates.get(i).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
