/*
 * Shows up to six courses with their leave standing in one shared layout, which is pushed to every
 * leaves widget instance at once. onUpdate only starts a refresh. render reads the cached
 * "courses" array and fills each fixed row with a code and a value, colouring that value by
 * standing. Rows with no course are hidden, and courses past the sixth never appear.
 */
package tech.zensavex.classday;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Leaves widget: the section's courses at a glance. */
public class LeavesWidget extends AppWidgetProvider {
    // Six fixed rows: row container, course code, standing.
    private static final int[][] ROWS = {
            {R.id.row1, R.id.code1, R.id.left1}, {R.id.row2, R.id.code2, R.id.left2},
            {R.id.row3, R.id.code3, R.id.left3}, {R.id.row4, R.id.code4, R.id.left4},
            {R.id.row5, R.id.code5, R.id.left5}, {R.id.row6, R.id.code6, R.id.left6},
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // goAsync keeps the broadcast alive until pending.finish runs as the refresh callback.
        BroadcastReceiver.PendingResult pending = goAsync();
        WidgetData.refreshAsync(context, pending::finish);
    }

    static void render(Context context, AppWidgetManager manager, int[] ids) {
        if (ids.length == 0) return;
        // A single RemoteViews serves all ids, unlike the agenda widget, which builds one per id.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_leaves);
        views.setOnClickPendingIntent(R.id.root, WidgetData.openApp(context));

        JSONObject data = WidgetData.cached(context);
        JSONArray courses = data == null ? null : data.optJSONArray("courses");
        // With no cached data or no array, count is 0 and every row is hidden below.
        int count = courses == null ? 0 : courses.length();

        // The subtitle is chosen in order: sign-in prompt, then no cached courses yet, then the
        // section name.
        if (!WidgetData.signedIn(context)) {
            views.setTextViewText(R.id.sub, "Open the app to sign in");
        } else if (courses == null) {
            views.setTextViewText(R.id.sub, "Open the app once");
        } else {
            views.setTextViewText(R.id.sub, data.optString("section"));
        }

        for (int i = 0; i < ROWS.length; i++) {
            // For example, four courses show rows 1–4 and set rows 5 and 6 to GONE.
            if (i >= count) { views.setViewVisibility(ROWS[i][0], android.view.View.GONE); continue; }
            JSONObject course = courses.optJSONObject(i);
            int level = course.optInt("level"), left = course.optInt("left");
            views.setViewVisibility(ROWS[i][0], android.view.View.VISIBLE);
            views.setTextViewText(ROWS[i][1], course.optString("code"));

            boolean known = course.optBoolean("known", true);
            // Unknown shows a dash, a drop level shows its emoji and text, and otherwise it shows
            // "left of allowed", e.g. 2 left with 5 allowed gives "2 of 5".
            String value = !known ? "–"
                    : level > 0 ? course.optString("emoji") + " " + dropText(level)
                    : left + " of " + course.optInt("allowed");
            views.setTextViewText(ROWS[i][2], value);
            int allowed = course.optInt("allowed");
            // Colour follows the same order as the agenda badge: unknown, dropped, none left,
            // fewer than allowed, then full.
            int color = !known ? 0xFF8A8F98
                    : level > 0 ? 0xFF7D1810
                    : left <= 0 ? 0xFFC23A2B
                    : left < allowed ? 0xFFB98900
                    : 0xFF1F9D55;
            views.setTextColor(ROWS[i][2], color);
        }
        manager.updateAppWidget(ids, views);
    }

    /**
     * Level 3 and up reads "F" and level 2 reads "2 drops". Any other level reaches "1 drop", but
     * render only calls this when the level is above 0.
     */
    private static String dropText(int level) {
        if (level >= 3) return "F";
        return level == 2 ? "2 drops" : "1 drop";
    }

}
