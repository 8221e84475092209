/*
 * Drives the agenda widget and its list factory under Robolectric, storing a session id and cached
 * JSON through Widgets before each step and reading back the views the widget manager holds. The
 * widget test walks the signed-out, no-cache and empty-term states by re-storing preferences and
 * sending a tick, then taps the header. The list tests build sessions around the current time in
 * the widgets' zone, let AgendaService's factory load them, and check the day header rows, the
 * session rows, stable item ids and the badge text and colour for each standing.
 */
package tech.zensavex.classday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static tech.zensavex.classday.Widgets.HOUR;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 and 11: the agenda widget and the list that AgendaService's factory fills. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    /**
     * The standing fragment is pasted in raw before the closing brace, so it must be empty or
     * start with a comma.
     */
    private static String session(long start, long end, String standing) {
        return "{\"start\":" + start + ",\"end\":" + end + ",\"course\":\"Algorithms\",\"prof\":\"Dr. Rao\"" + standing + "}";
    }

    /** The factory AgendaService hands the list, filled from the cached upcoming sessions. */
    private static RemoteViewsService.RemoteViewsFactory list(String... sessions) {
        Widgets.store("demo-sid", "{\"upcoming\":[" + String.join(",", sessions) + "]}");
        // The factory is asked for with widget id 1 in the intent, the same extra the widget
        // passes to its service.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(AgendaService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        // A launcher calls onDataSetChanged before reading rows, so this loads the cached list
        // before getCount or getViewAt is used.
        factory.onDataSetChanged();
        return factory;
    }

    private static View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Applying the row's RemoteViews against a FrameLayout parent gives real views whose text
        // and visibility can be read.
        return factory.getViewAt(position).apply(Widgets.app(), new FrameLayout(Widgets.app()));
    }

    @Test
    public void widgetBindsItsListShowsTheEmptyTextByStateAndOpensTheApp() throws Exception {
        // A null sid and null cache is the signed-out state, which has its own empty text.
        Widgets.store(null, null);
        View widget = Widgets.update(AgendaWidget.class, 7);
        assertEquals("Open Class Day to sign in", Widgets.text(widget, R.id.empty));
        ListView list = widget.findViewById(R.id.list);
        // The adapter keeps the service intent in a private field, read here to check the list is
        // bound to AgendaService for widget 7.
        Intent service = ReflectionHelpers.getField(list.getAdapter(), "mIntent");
        assertEquals(AgendaService.class.getName(), service.getComponent().getClassName());
        assertEquals(7, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // A click listener on the list means the rows have a click template set.
        assertNotNull(list.getOnItemClickListener());

        Widgets.store("demo-sid", null);
        // Tick redraws from the cache without a fetch, so each stored state shows up without a
        // request.
        Widgets.tick();
        assertEquals("Open the app once", Widgets.text(Widgets.view(7), R.id.empty));
        Widgets.store("demo-sid", "{\"section\":\"CSE 3A\",\"upcoming\":[]}");
        Widgets.tick();
        assertEquals("No more classes this term", Widgets.text(Widgets.view(7), R.id.empty));
        assertEquals("CSE 3A", Widgets.text(Widgets.view(7), R.id.sub));

        // The tap is on the header view, not the list rows.
        Widgets.view(7).findViewById(R.id.header).performClick();
        assertEquals(MainActivity.class.getName(), Widgets.opened());
    }

    @Test
    public void listDropsEndedSessionsAndHeadsEachDay() throws Exception {
        // Widgets.now keeps now at least two minutes from midnight, so now minus one minute is
        // still today.
        long now = Widgets.now(), tomorrow = Widgets.noon(1), later = Widgets.noon(3);
        // The first session ended an hour ago and is dropped; the running one and the three later
        // ones stay.
        RemoteViewsService.RemoteViewsFactory factory = list(session(now - 2 * HOUR, now - HOUR, ""),
                session(now - 60000, now + HOUR, ""), session(tomorrow, tomorrow + HOUR, ""),
                session(later, later + HOUR, ""), session(later + 2 * HOUR, later + 3 * HOUR, ""));
        // Seven rows: four sessions plus one header for each of today, tomorrow and the day three
        // days on, so rows 0, 2 and 4 are headers.
        assertEquals(7, factory.getCount());
        assertEquals("Today · " + Widgets.format("EEE d MMM", now), Widgets.text(row(factory, 0), R.id.day));
        assertEquals("Tomorrow · " + Widgets.format("EEE d MMM", tomorrow), Widgets.text(row(factory, 2), R.id.day));
        // Days past tomorrow get the date alone, with no word before it.
        assertEquals(Widgets.format("EEE d MMM", later), Widgets.text(row(factory, 4), R.id.day));

        View running = row(factory, 1);
        assertEquals(Widgets.format("HH:mm", now - 60000), Widgets.text(running, R.id.start));
        assertEquals(Widgets.format("HH:mm", now + HOUR), Widgets.text(running, R.id.end));
        assertEquals("Algorithms", Widgets.text(running, R.id.course));
        // Only the running session gets the word before the professor and a visible bar; row 3,
        // tomorrow's, keeps its bar INVISIBLE.
        assertEquals("Now · Dr. Rao", Widgets.text(running, R.id.prof));
        assertEquals(View.VISIBLE, running.findViewById(R.id.bar).getVisibility());
        assertEquals("Dr. Rao", Widgets.text(row(factory, 3), R.id.prof));
        assertEquals(View.INVISIBLE, row(factory, 3).findViewById(R.id.bar).getVisibility());

        long[] ids = new long[7];
        for (int i = 0; i < 7; i++) ids[i] = factory.getItemId(i);
        // Reloading the same data must keep every row's id, and the two sessions on the same day
        // must not share one.
        factory.onDataSetChanged();
        for (int i = 0; i < 7; i++) assertEquals(ids[i], factory.getItemId(i));
        assertNotEquals(ids[5], ids[6]);
    }

    @Test
    public void badgeTextAndBackgroundFollowTheStandingOrder() {
        long start = Widgets.noon(1);
        // One standing per session; the first also has a level, but known false must win over it.
        String[] standings = {",\"known\":false,\"level\":1", ",\"level\":1,\"emoji\":\"!\"", ",\"level\":2,\"emoji\":\"!\"",
                ",\"level\":3,\"emoji\":\"!\"", ",\"allowed\":4,\"left\":0", ",\"allowed\":4,\"left\":2", ",\"allowed\":4,\"left\":4"};
        String[] sessions = new String[standings.length];
        // Each session is one millisecond long and an hour after the last, so all seven fall
        // tomorrow under one header and sit in this order.
        for (int i = 0; i < standings.length; i++) sessions[i] = session(start + i * HOUR, start + i * HOUR + 1, standings[i]);
        RemoteViewsService.RemoteViewsFactory factory = list(sessions);

        // Index i is checked at row i + 1, as row 0 is tomorrow's header.
        String[] texts = {"–", "! 1 drop", "! 2 drops", "! F", "0 left", "2 left", "4 left"};
        int[] backgrounds = {0xFF8A8F98, 0xFF7D1810, 0xFF7D1810, 0xFF7D1810, 0xFFC23A2B, 0xFFF2C94C, 0xFF1F9D55};
        for (int i = 0; i < texts.length; i++) {
            TextView badge = row(factory, i + 1).findViewById(R.id.badge);
            assertEquals(texts[i], badge.getText().toString());
            assertEquals(backgrounds[i], Widgets.fill(badge));
            // Only the two-left badge, index 5, uses dark text on its yellow fill; every other
            // badge has white text.
            assertEquals(i == 5 ? 0xFF0E1116 : 0xFFFFFFFF, badge.getCurrentTextColor());
        }
    }
}
