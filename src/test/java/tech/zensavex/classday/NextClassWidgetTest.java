/*
 * Checks the next-class card, which shows the first upcoming session from the cache or a state
 * line when there is none. The tests store a session id and payload, redraw through a tick or an
 * update, and read widget 1's texts, colours and fill. They also read the alarm the widget sets
 * for its next redraw and fire it, showing the card changes from Next to a day label when the data
 * changes.
 */
package tech.zensavex.classday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tech.zensavex.classday.Widgets.HOUR;

import android.app.AlarmManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 8: the next-class card. */
@RunWith(RobolectricTestRunner.class)
public class NextClassWidgetTest {
    private static String session(long start, long end) {
        // One upcoming session with a room status; the start and end are epoch milliseconds.
        return "{\"upcoming\":[{\"start\":" + start + ",\"end\":" + end
                + ",\"course\":\"Algorithms\",\"prof\":\"Dr. Rao\",\"status\":\"Room 101\"}]}";
    }

    private static String text(int id) {
        return Widgets.text(Widgets.view(1), id);
    }

    private static int color(int id) {
        return ((TextView) Widgets.view(1).findViewById(id)).getCurrentTextColor();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(Widgets.app().getSystemService(AlarmManager.class));
    }

    @Test
    public void signedOutWinsOverCachedDataAndATapOpensTheApp() throws Exception {
        // The cached class is in the future, yet a null sid gives the sign-in state and hides the
        // status.
        Widgets.store(null, session(System.currentTimeMillis() + HOUR, System.currentTimeMillis() + 2 * HOUR));
        View card = Widgets.update(NextClassWidget.class, 1);
        assertEquals("Sign in", text(R.id.course));
        assertEquals(View.GONE, card.findViewById(R.id.status).getVisibility());
        card.performClick();
        assertEquals(MainActivity.class.getName(), Widgets.opened());
    }

    @Test
    public void loadingUntilDataThenNoMoreClassesOnceAllHaveEnded() {
        Widgets.bind(NextClassWidget.class, 1);
        // A session with no cache reads as loading.
        Widgets.store("demo-sid", null);
        Widgets.tick();
        assertEquals("Loading", text(R.id.course));
        // The class ends at the moment the payload is built, so by the tick it has ended and no
        // class is left.
        Widgets.store("demo-sid", session(System.currentTimeMillis() - 2 * HOUR, System.currentTimeMillis()));
        Widgets.tick();
        assertEquals("No more classes", text(R.id.course));
        assertEquals(View.GONE, Widgets.view(1).findViewById(R.id.status).getVisibility());
    }

    @Test
    public void runningClassIsBlueWithLightTextAndTicksAfterItsEnd() throws Exception {
        long now = Widgets.now(), end = now + HOUR;
        Widgets.bind(NextClassWidget.class, 1);
        // Started a minute ago and ending in an hour, so the class is running.
        Widgets.store("demo-sid", session(now - 60000, end));
        Widgets.tick();
        assertEquals("Now", text(R.id.label));
        assertEquals("Algorithms", text(R.id.course));
        // The time line is start and end in 24-hour time, then the professor after a spaced dot.
        assertEquals(Widgets.format("HH:mm", now - 60000) + " – " + Widgets.format("HH:mm", end) + "  ·  Dr. Rao",
                text(R.id.time));
        assertEquals("Room 101", text(R.id.status));
        // A running class fills the card blue with white text.
        assertEquals(0xFF2B63E3, Widgets.fill(Widgets.view(1)));
        assertEquals(0xFFFFFFFF, color(R.id.course));
        // The next redraw is set one second after the running class ends.
        assertEquals(end + 1000, alarms().getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void comingClassesAreLabelledByDayAndTheTickAfterTheStartRedraws() throws Exception {
        long now = Widgets.now();
        Widgets.bind(NextClassWidget.class, 1);
        // The class starts in a minute; Widgets.now keeps at least two minutes before midnight, so
        // it is still today and labelled Next.
        Widgets.store("demo-sid", session(now + 60000, now + HOUR));
        Widgets.tick();
        assertEquals("Next", text(R.id.label));
        assertEquals(0xFF0E1116, color(R.id.course));
        assertEquals(0xFFFFFFFF, Widgets.fill(Widgets.view(1)));
        ShadowAlarmManager.ScheduledAlarm tick = alarms().peekNextScheduledAlarm();
        // For a class not yet started the redraw is one second after its start, now + 60000 +
        // 1000.
        assertEquals(now + 61000, tick.triggerAtTime);

        Widgets.store("demo-sid", session(Widgets.noon(1), Widgets.noon(1) + HOUR));
        // Firing the alarm sends its broadcast, which only runs once the main looper is idled.
        alarms().fireAlarm(tick);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tomorrow", text(R.id.label));
        Widgets.store("demo-sid", session(Widgets.noon(3), Widgets.noon(3) + HOUR));
        Widgets.tick();
        // Past tomorrow the label is the date alone.
        assertEquals(Widgets.format("EEE d MMM", Widgets.noon(3)), text(R.id.label));
    }
}
