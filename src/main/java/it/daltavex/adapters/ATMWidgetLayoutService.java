/*
 * Widget service that answers each list-widget request with a row factory built from the
 * application context and that request's intent.
 */
package it.daltavex.adapters;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ATMWidgetLayoutService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ATMWidgetListFactory(getApplicationContext(), intent);
    }
}
