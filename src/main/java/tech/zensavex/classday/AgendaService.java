/*
 * Fills the agenda widget's scrolling list from the cached widget JSON. onDataSetChanged rebuilds
 * the shared rows list from the "upcoming" array. It drops sessions that have already ended and
 * inserts a day-header row whenever a session falls on a different calendar day, in the
 * Asia/Kolkata zone, than the one before it. getCount, getViewAt and getItemId all read that list.
 * Each row becomes either a day header or a class entry with times, course, professor, a running
 * marker and a colour-coded standing badge.
 */
package tech.zensavex.classday;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter behind the agenda widget's list. Rows alternate between day headers
 * and class entries.
 */
public class AgendaService extends RemoteViewsService {
    /**
     * The intent is never read, so every widget instance gets an identical factory built on the
     * application context.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext());
    }

    /**
     * Exactly one field is set: a non-null header marks a day-header row, otherwise session holds
     * the class entry's JSON.
     */
    private static final class Row {
        String header;
        JSONObject session;
    }

    private static final class Factory implements RemoteViewsFactory {
        private final Context context;
        private final List<Row> rows = new ArrayList<>();

        Factory(Context context) {
            this.context = context;
        }

        /**
         * Every day comparison and time string uses this fixed zone, so days split at its midnight
         * whatever the device zone is.
         */
        private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

        /**
         * A fresh formatter is built on each call, so no formatter state is shared. Locale.ENGLISH
         * keeps day and month names in English.
         */
        private static String fmt(String pattern, long millis) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
            sdf.setTimeZone(IST);
            return sdf.format(new Date(millis));
        }

        @Override
        public void onCreate() { }

        @Override
        public void onDataSetChanged() {
            // Rows are rebuilt from scratch each time. Headers are only added when the day changes
            // from the previous session, so sessions must arrive in start order or one day would
            // get two headers.
            rows.clear();
            JSONObject data = WidgetData.cached(context);
            JSONArray upcoming = data == null ? null : data.optJSONArray("upcoming");
            long now = System.currentTimeMillis();
            String today = fmt("yyyyMMdd", now);
            // Tomorrow is the day 24 hours from now in the fixed zone, which is compared against
            // each session's formatted day.
            String tomorrow = fmt("yyyyMMdd", now + 86400000L);

            String lastDay = null;
            for (int i = 0; upcoming != null && i < upcoming.length(); i++) {
                JSONObject session = upcoming.optJSONObject(i);
                // Null entries are skipped, and so are sessions whose end is at or before now. A
                // missing end reads as 0 and is therefore dropped.
                if (session == null || session.optLong("end") <= now) continue;

                String day = fmt("yyyyMMdd", session.optLong("start"));
                // For example, two sessions on one day and then one on the next produce header,
                // entry, entry, header, entry.
                if (!day.equals(lastDay)) {
                    Row header = new Row();
                    String label = fmt("EEE d MMM", session.optLong("start"));
                    if (day.equals(today)) label = "Today · " + label;
                    else if (day.equals(tomorrow)) label = "Tomorrow · " + label;
                    header.header = label;
                    rows.add(header);
                    lastDay = day;
                }
                Row entry = new Row();
                entry.session = session;
                rows.add(entry);
            }
        }

        @Override
        public void onDestroy() {
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Because onDataSetChanged filtered against the clock at rebuild time, an entry shown
            // here can have ended since then.
            Row row = rows.get(position);
            if (row.header != null) {
                RemoteViews header = new RemoteViews(context.getPackageName(), R.layout.agenda_day);
                header.setTextViewText(R.id.day, row.header);
                // Tapping a day header still opens the app.
                header.setOnClickFillInIntent(R.id.day, new Intent());
                return header;
            }

            JSONObject session = row.session;
            // A session counts as running once its start has passed. It then gets a "Now · "
            // prefix on the professor line and a visible bar.
            boolean current = session.optLong("start") <= System.currentTimeMillis();
            RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.agenda_item);
            item.setTextViewText(R.id.start, fmt("HH:mm", session.optLong("start")));
            item.setTextViewText(R.id.end, fmt("HH:mm", session.optLong("end")));
            item.setTextViewText(R.id.course, session.optString("course"));
            item.setTextViewText(R.id.prof,
                    current ? "Now · " + session.optString("prof") : session.optString("prof"));
            item.setViewVisibility(R.id.bar, current ? android.view.View.VISIBLE : android.view.View.INVISIBLE);

            // The badge follows the first rule that matches: unknown standing, then a drop level,
            // then nothing left, then fewer left than allowed, then full. For example, left 2 of 3
            // allowed gives a yellow "2 left", and left 3 of 3 gives green. A missing "known"
            // defaults to true.
            int level = session.optInt("level"), left = session.optInt("left"), allowed = session.optInt("allowed");
            boolean known = session.optBoolean("known", true);
            String badge;
            // Every branch except the yellow one keeps this default text colour.
            int badgeBg, badgeText = 0xffffffff;
            if (!known) {
                badge = "–"; badgeBg = R.drawable.badge_unknown;
            } else if (level > 0) {
                badge = session.optString("emoji") +
                        (level >= 3 ? " F" : (level == 2 ? " 2 drops" : " 1 drop"));
                badgeBg = R.drawable.badge_dropped;
            } else if (left <= 0) {
                badge = "0 left"; badgeBg = R.drawable.badge_red;
            } else if (left < allowed) {
                badge = left + " left"; badgeBg = R.drawable.badge_yellow; badgeText = 0xff0e1116;
            } else {
                badge = left + " left"; badgeBg = R.drawable.badge_green;
            }
            item.setTextViewText(R.id.badge, badge);
            item.setTextColor(R.id.badge, badgeText);
            // RemoteViews has no direct background setter here, so the method is invoked by name
            // with the drawable id.
            item.setInt(R.id.badge, "setBackgroundResource", badgeBg);

            // This empty fill-in intent merges into the list's PendingIntent template set in
            // AgendaWidget.render, so tapping an entry opens MainActivity.
            item.setOnClickFillInIntent(R.id.item, new Intent());
            return item;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // There are two layouts, agenda_day for headers and agenda_item for entries.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            Row row = rows.get(position);
            // Headers use their label's hash. Entries combine start*31 with the course's hash, so
            // start 1000 and a course hash of 7 give 31007. hasStableIds below relies on these
            // ids.
            return row.header != null ? row.header.hashCode()
                    : row.session.optLong("start") * 31L + row.session.optString("course").hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
