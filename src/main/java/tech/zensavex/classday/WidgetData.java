/*
 * Keeps a widget-side copy of the app's "sid" session cookie and the last /api/widget JSON body in
 * private shared preferences, so the widgets can read them later. saveSession copies the cookie
 * in, and fetch sends it back, caches a valid body and wipes both keys on a 401. refreshAsync runs
 * fetch on a background thread and then redraws all three widget types. scheduleTick and openApp
 * build the pending intents the widgets use for their timed tick and for launching the app.
 */
package tech.zensavex.classday;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Shared plumbing for the home-screen widgets: the widget copy of the session, the /api/widget
 * fetch, and the tick alarm.
 */
final class WidgetData {

    static final String HOST = "classday.example";
    static final String ORIGIN = "https://" + HOST;
    private static final String PREFS = "classday";
    static final String ACTION_TICK = "tech.zensavex.classday.TICK";

    private WidgetData() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Copy the app's session cookie into widget storage, or clear it when there is none. */
    static void saveSession(Context app) {
        String cookies = CookieManager.getInstance().getCookie(ORIGIN);
        String sid = null;
        if (cookies != null) {
            // If the header holds several sid= entries, the last one wins; with no cookie at all
            // sid stays null, and putString with null removes the key.
            for (String part : cookies.split(";")) {
                part = part.trim();
                if (part.startsWith("sid=")) sid = part.substring("sid=".length());
            }
        }
        prefs(app).edit().putString("sid", sid).apply();
    }

    /** The last payload any of the widgets fetched, or null before the first fetch. */
    static JSONObject cached(Context c) {
        try {
            String json = prefs(c).getString("data", null);
            // Stored text that no longer parses is reported as null, the same as never having
            // fetched.
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean signedIn(Context c) {
        return prefs(c).getString("sid", null) != null;
    }

    /**
     * Fetch /api/widget and cache it. A 401 clears the stored session and the cached payload.
     */
    static void fetch(Context c) throws Exception {
        String sid = prefs(c).getString("sid", null);
        // Without a stored session no request is made and the cached payload is left untouched.
        if (sid == null) return;
        HttpURLConnection conn = (HttpURLConnection)
                new URL(ORIGIN + "/api/widget").openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Cookie", "sid=" + sid);
        conn.setRequestProperty("Accept", "application/json");
        try {
            int code = conn.getResponseCode();
            if (code == 401) {
                // Both keys go together, so afterwards signedIn is false and cached returns null.
                prefs(c).edit().remove("sid").remove("data").apply();
                return;
            }
            if (code != 200) return; // keep whatever was cached
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                String body = out.toString("UTF-8");
                // The parse result is discarded; if the body is not valid JSON the constructor
                // throws before putString, so the old cache survives and the exception reaches the
                // caller.
                new JSONObject(body); // sanity-check before caching
                prefs(c).edit().putString("data", body).apply();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Fetch off-thread and re-render everything afterward. */
    static void refreshAsync(Context c, Runnable after) {
        Context app = c.getApplicationContext();
        new Thread(() -> {
            // Fetch failures are swallowed so the widgets still redraw from whatever is cached;
            // after runs on this background thread, not the main thread.
            try { fetch(app); } catch (Exception ignored) {}
            renderAll(app);
            if (after != null) after.run();
        }).start();
    }

    static void renderAll(Context c) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        NextClassWidget.render(c, mgr, mgr.getAppWidgetIds(new ComponentName(c, NextClassWidget.class)));
        LeavesWidget.render(c, mgr, mgr.getAppWidgetIds(new ComponentName(c, LeavesWidget.class)));
        AgendaWidget.render(c, mgr, mgr.getAppWidgetIds(new ComponentName(c, AgendaWidget.class)));
    }

    /** One-shot wall-clock alarm that sends the tick broadcast to NextClassWidget. */
    static void scheduleTick(Context c, long whenMillis) {
        // The request code and action never change, so every call yields the same PendingIntent,
        // and setting it again replaces the pending alarm instead of adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(c, 1,
                new Intent(c, NextClassWidget.class).setAction(ACTION_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake a sleeping device, so the tick may arrive late, when the device next
        // wakes.
        if (am != null) am.set(AlarmManager.RTC, whenMillis, pi);
    }

    /** Opens the full app. */
    static PendingIntent openApp(Context c) {
        return PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
