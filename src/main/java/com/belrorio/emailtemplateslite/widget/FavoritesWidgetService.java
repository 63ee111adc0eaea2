/*
 * Gives the widget list host a FavoritesViewsFactory, built from the application context and the
 * intent that carries the widget id.
 */
package com.belrorio.emailtemplateslite.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FavoritesWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new FavoritesViewsFactory(this.getApplicationContext(), intent);
    }

}
