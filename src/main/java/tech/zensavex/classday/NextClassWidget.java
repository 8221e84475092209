/*
 * Shows a single card for the next or running class from the cached "upcoming" array, turning blue
 * while a class is in progress. render picks the first session that has not ended, labels it
 * relative to today in the Asia/Kolkata zone, and schedules a tick just past its next start or
 * end. The TICK broadcast then re-renders all widgets, so the card advances without a data
 * refresh. onUpdate only starts a refresh.
 */
package tech.zensavex.classday;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Small next-class card. Also repaints itself at each session boundary. */
public class NextClassWidget extends AppWidgetProvider {
    /**
     * This fixed zone decides what counts as today or tomorrow, whatever the device zone is.
     */
    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive until pending.finish runs as the refresh callback.
        BroadcastReceiver.PendingResult pending = goAsync();
        WidgetData.refreshAsync(context, pending::finish);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The custom tick action only re-renders from cached data. All other actions go through
        // the normal AppWidgetProvider dispatch.
        if (WidgetData.ACTION_TICK.equals(intent.getAction())) WidgetData.renderAll(context);
        else super.onReceive(context, intent);
    }

    private static String fmt(String pattern, long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setTimeZone(IST);
        return sdf.format(new Date(millis));
    }

    static void render(Context context, AppWidgetManager manager, int[] ids) {
        if (ids.length == 0) return;
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_next);
        views.setOnClickPendingIntent(R.id.root, WidgetData.openApp(context));

        JSONObject data = WidgetData.cached(context);
        JSONObject session = null;
        boolean current = false;
        long now = System.currentTimeMillis();
        boolean signedIn = WidgetData.signedIn(context);
        JSONArray upcoming = data == null ? null : data.optJSONArray("upcoming");
        // First session that hasn't ended yet; it may already be running.
        for (int i = 0; upcoming != null && i < upcoming.length(); i++) {
            JSONObject candidate = upcoming.optJSONObject(i);
            // Sessions ending at or before now are skipped, so the first remaining one is either
            // running or next.
            if (candidate.optLong("end") <= now) continue;
            session = candidate;
            current = candidate.optLong("start") <= now && signedIn;
            break;
        }

        // Blue background while a class is running, unless the signed-out prompt is shown.
        views.setInt(R.id.root, "setBackgroundResource",
                current ? R.drawable.widget_bg_blue : R.drawable.widget_bg);
        // The three text colours switch together with the background.
        int ink = current ? 0xffffffff : 0xff0e1116;
        int soft = current ? 0xccffffff : 0xff5b6270;
        int label = current ? 0xccffffff : 0xff2b63e3;
        views.setTextColor(R.id.label, label);
        views.setTextColor(R.id.course, ink);
        views.setTextColor(R.id.time, soft);
        views.setTextColor(R.id.status, ink);

        // The signed-out state wins even when a session is cached. With no session, "Loading"
        // appears only when nothing is cached at all.
        if (!signedIn) {
            views.setTextViewText(R.id.label, "Class Day");
            views.setTextViewText(R.id.course, "Sign in");
            views.setTextViewText(R.id.time, "Open the app to connect Moodle");
            views.setViewVisibility(R.id.status, android.view.View.GONE);
        } else if (session == null) {
            views.setTextViewText(R.id.label, "Up next");
            views.setTextViewText(R.id.course, data == null ? "Loading" : "No more classes");
            views.setTextViewText(R.id.time, data == null ? "Open the app once" : "This term");
            views.setViewVisibility(R.id.status, android.view.View.GONE);
        } else {
            long start = session.optLong("start"), end = session.optLong("end");
            String today = fmt("yyyyMMdd", now);
            String day = fmt("yyyyMMdd", start);
            String tomorrow = fmt("yyyyMMdd", now + 86400000L);
            // For example, a running class shows "Now", one later today "Next", one starting
            // tomorrow "Tomorrow", and anything later its formatted date.
            String lbl = current ? "Now"
                    : day.equals(today) ? "Next"
                    : day.equals(tomorrow) ? "Tomorrow"
                    : fmt("EEE d MMM", start);

            views.setTextViewText(R.id.label, lbl);
            views.setTextViewText(R.id.course, session.optString("course"));
            views.setTextViewText(R.id.time,
                    fmt("HH:mm", start) + " – " + fmt("HH:mm", end) + "  \u00b7  " +
                    session.optString("prof"));
            views.setTextViewText(R.id.status, session.optString("status"));
            views.setViewVisibility(R.id.status, android.view.View.VISIBLE);

            // For a 10:00–11:00 class, rendering at 09:30 ticks at 10:00:01 to switch to "Now",
            // and rendering at 10:15 ticks at 11:00:01, when the class is skipped. When no session
            // is shown, no tick is scheduled.
            WidgetData.scheduleTick(context, (current ? end : start) + 1000);
        }
        // The same views go to every id, so all next-class widgets show the same card.
        manager.updateAppWidget(ids, views);
    }
}
