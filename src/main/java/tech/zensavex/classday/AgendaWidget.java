/*
 * Sets up each agenda widget instance: its list is bound to AgendaService, its header opens the
 * app, and an empty-state message is shown when the list has no rows. onUpdate only starts a
 * refresh. render then builds the views per widget id and finally tells the list to reload, which
 * makes AgendaService rebuild its rows.
 */
package tech.zensavex.classday;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.json.JSONObject;

/** Agenda widget — hosts the AgendaService list. */
public class AgendaWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive past onUpdate until pending.finish runs as the refresh
        // callback.
        BroadcastReceiver.PendingResult pending = goAsync();
        WidgetData.refreshAsync(context, pending::finish);
    }

    static void render(Context context, AppWidgetManager manager, int[] ids) {
        if (ids.length == 0) return;
        JSONObject data = WidgetData.cached(context);
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_agenda);

            Intent service = new Intent(context, AgendaService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Putting the intent's own URI in its data makes each widget id's intent distinct, so
            // the system does not reuse one adapter for every instance.
            service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.list, service);
            views.setEmptyView(R.id.list, R.id.empty);

            // The empty text depends on the state: not signed in, then no cached data yet, then a
            // list that is simply empty.
            views.setTextViewText(R.id.empty,
                    !WidgetData.signedIn(context) ? "Open Class Day to sign in"
                    : (data == null ? "Open the app once" : "No more classes this term"));
            views.setTextViewText(R.id.sub, data == null ? "" : data.optString("section"));

            views.setOnClickPendingIntent(R.id.header, WidgetData.openApp(context));

            // One template for every row; each row supplies an empty fill-in intent.
            Intent template = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // One mutable template per widget. Row taps supply empty fill-in intents that merge
            // into it.
            views.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(context, 2, template,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            manager.updateAppWidget(id, views);
        }
        // This triggers onDataSetChanged in each instance's factory so the rows pick up the
        // freshly cached data.
        manager.notifyAppWidgetViewDataChanged(ids, R.id.list);
    }
}
