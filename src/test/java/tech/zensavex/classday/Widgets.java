package tech.zensavex.classday;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/** Test helper: widget storage, and widget updates sent the way the launcher sends them. */
final class Widgets {
    static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    static final long HOUR = 3600000L;

    private Widgets() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores a session and, where data isn't null, a cached payload. */
    static void store(String sid, String data) {
        app().getSharedPreferences("classday", 0).edit().putString("sid", sid).putString("data", data).commit();
    }

    static String stored(String key) {
        return app().getSharedPreferences("classday", 0).getString(key, null);
    }

    static ComponentName bind(Class<? extends AppWidgetProvider> provider, int id) {
        ComponentName component = new ComponentName(app(), provider);
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, component);
        return component;
    }

    /** Binds widget id to the provider, broadcasts APPWIDGET_UPDATE and waits for the refresh. */
    static View update(Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        ComponentName component = bind(provider, id);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper registered : shadowOf(app()).getRegisteredReceivers()) {
            BroadcastReceiver.PendingResult pending = shadowOf(registered.getBroadcastReceiver()).getOriginalPendingResult();
            if (pending != null) shadowOf(pending).getFuture().get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return view(id);
    }

    /** Sends the TICK broadcast, which redraws every widget from the cache. */
    static void tick() {
        app().sendBroadcast(new Intent(WidgetData.ACTION_TICK).setClass(app(), NextClassWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The current time, at least two minutes away from midnight in the widgets' zone. */
    static long now() throws InterruptedException {
        long day = 86400000L, sinceMidnight = LocalTime.now(IST).toNanoOfDay() / 1000000;
        if (sinceMidnight < 120000 || sinceMidnight > day - 120000) Thread.sleep((day + 120000 - sinceMidnight) % day);
        return System.currentTimeMillis();
    }

    /** Noon in the widgets' zone, the given number of days from today. */
    static long noon(int days) {
        return LocalDate.now(IST).plusDays(days).atTime(12, 0).atZone(IST).toInstant().toEpochMilli();
    }

    static String format(String pattern, long millis) {
        return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).withZone(IST).format(Instant.ofEpochMilli(millis));
    }

    static View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /** The solid colour of a view's shape background. */
    static int fill(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** The class of the activity the last tap started. */
    static String opened() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A launcher applies widget views on its own main thread, but Robolectric applies them on the
     * caller's, and the refresh thread has no Looper for the agenda list's adapter. This posts them
     * to the main thread instead (robolectric.properties names it).
     */
    @Implements(AppWidgetManager.class)
    public static class MainThreadUpdates extends ShadowAppWidgetManager {
        @Implementation
        @Override
        protected void updateAppWidget(int id, RemoteViews views) {
            new Handler(Looper.getMainLooper()).post(() -> super.updateAppWidget(id, views));
        }
    }
}
