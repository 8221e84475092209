/*
 * Checks the leaves widget, which has six fixed course rows, each with a code view and a left
 * view. The first test moves through signed out, a cache with nothing usable, and one course,
 * checking the subtitle and which rows are shown, then taps the widget. The second stores seven
 * courses with mixed standings and checks each shown row's text and colour, in the order in which
 * the fields decide them.
 */
package tech.zensavex.classday;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the leaves widget. */
@RunWith(RobolectricTestRunner.class)
public class LeavesWidgetTest {
    /**
     * Row views by position; index 0 is the first course, and there is no seventh entry.
     */
    private static final int[] CODES = {R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6};
    private static final int[] LEFT = {R.id.left1, R.id.left2, R.id.left3, R.id.left4, R.id.left5, R.id.left6};
    private static final int[] ROWS = {R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5, R.id.row6};

    @Test
    public void subtitleByStateUnusedRowsHiddenAndATapOpensTheApp() throws Exception {
        Widgets.store(null, null);
        View widget = Widgets.update(LeavesWidget.class, 1);
        assertEquals("Open the app to sign in", Widgets.text(widget, R.id.sub));
        // With nothing cached the first row is GONE, not just empty.
        assertEquals(View.GONE, widget.findViewById(R.id.row1).getVisibility());

        // An empty object, with no section and no courses, still shows the text asked of a session
        // with no data.
        Widgets.store("demo-sid", "{}");
        Widgets.tick();
        assertEquals("Open the app once", Widgets.text(Widgets.view(1), R.id.sub));

        Widgets.store("demo-sid", "{\"section\":\"CSE 3A\",\"courses\":[{\"code\":\"CS301\",\"allowed\":4,\"left\":4}]}");
        Widgets.tick();
        widget = Widgets.view(1);
        assertEquals("CSE 3A", Widgets.text(widget, R.id.sub));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.row1).getVisibility());
        // One course shows the first row and hides the other five.
        for (int i = 1; i < 6; i++) assertEquals(View.GONE, widget.findViewById(ROWS[i]).getVisibility());

        // Unlike the agenda, the tap here is on the widget's root view.
        widget.performClick();
        assertEquals(MainActivity.class.getName(), Widgets.opened());
    }

    @Test
    public void standingTextAndColourFollowTheirOrderAndASeventhCourseNeverShows() throws Exception {
        // Binding first gives the widget id 1 a view, so the tick below has something to redraw.
        Widgets.bind(LeavesWidget.class, 1);
        Widgets.store("demo-sid", "{\"courses\":["
                + "{\"code\":\"A\",\"known\":false,\"level\":2,\"allowed\":4,\"left\":4},"
                + "{\"code\":\"B\",\"level\":2,\"emoji\":\"!\",\"allowed\":4,\"left\":0},"
                + "{\"code\":\"C\",\"allowed\":4,\"left\":0},"
                + "{\"code\":\"D\",\"allowed\":4,\"left\":2},"
                + "{\"code\":\"E\",\"allowed\":4,\"left\":4},"
                + "{\"code\":\"F\",\"level\":3,\"emoji\":\"x\"},"
                + "{\"code\":\"G\",\"level\":1,\"emoji\":\"?\"}]}");
        Widgets.tick();
        View widget = Widgets.view(1);
        String[] texts = {"–", "! 2 drops", "0 of 4", "2 of 4", "4 of 4", "x F"};
        int[] colors = {0xFF8A8F98, 0xFF7D1810, 0xFFC23A2B, 0xFFB98900, 0xFF1F9D55, 0xFF7D1810};
        for (int i = 0; i < 6; i++) {
            assertEquals(String.valueOf((char) ('A' + i)), Widgets.text(widget, CODES[i]));
            assertEquals(texts[i], Widgets.text(widget, LEFT[i]));
            assertEquals(colors[i], ((TextView) widget.findViewById(LEFT[i])).getCurrentTextColor());
        }
    }
}
