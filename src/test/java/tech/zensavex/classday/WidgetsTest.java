package tech.zensavex.classday;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final long HOUR = 3600000L;

    @Test
    public void eachProviderDrawsFromTheCache() throws Exception {
        long now = System.currentTimeMillis();
        Widgets.store(null, "{\"section\":\"CSE A\",\"courses\":[{\"code\":\"CS101\",\"allowed\":5,\"left\":5}],"
                + "\"upcoming\":[{\"start\":" + (now + HOUR) + ",\"end\":" + (now + 2 * HOUR)
                + ",\"course\":\"Algorithms\",\"prof\":\"Rao\"}]}");
        View next = Widgets.update(NextClassWidget.class, 1);
        assertEquals("Sign in", Widgets.text(next, R.id.course));
        View leaves = Widgets.update(LeavesWidget.class, 2);
        assertEquals("CS101", Widgets.text(leaves, R.id.code1));
        View agenda = Widgets.update(AgendaWidget.class, 3);
        assertEquals("CSE A", Widgets.text(agenda, R.id.sub));
    }
}
