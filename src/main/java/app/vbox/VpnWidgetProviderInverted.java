/*
 * Same widget as its parent, drawn with the inverted colour scheme and code 1 on each update.
 */
package app.vbox;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class VpnWidgetProviderInverted extends VpnWidgetProvider {
    @Override
    public final void onUpdate(Context ctx, AppWidgetManager am, int[] ids) {
        for (int id : ids) {
            VpnWidgetProvider.updateWidget(ctx, am, id, 1, true);
        }
    }
}
