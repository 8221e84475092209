/*
 * Starts ClassDayServer before each test, which start skips once it is running, then checks how a
 * session reaches the widgets and how a refresh uses it. After a page finishes, and again on
 * pause, the activity copies the sid cookie into the preferences the widgets read. An update with
 * a sid fetches the data, caches it and redraws every bound widget; a sid the server refuses
 * clears the session and cache; no sid leaves the cache as it was.
 */
package tech.zensavex.classday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ClassDayServer;

/** Jobs 5 and 7: the session hand-off and the widget refresh against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetDataTest {
    @Before
    public void startServer() throws Exception {
        ClassDayServer.start();
    }

    @Test
    public void pageLoadAndPauseHandTheSidCookieToTheWidgets() {
        // The cookie is set for the app's host before the activity starts, so the first finished
        // page can read it.
        CookieManager.getInstance().setCookie("https://classday.example", "sid=demo-sid");
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = MainActivityTest.web(app.get());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://classday.example/");
        assertEquals("demo-sid", Widgets.stored("sid"));

        CookieManager.getInstance().removeAllCookies(null);
        // Pausing copies the cookie again, so a cookie that is gone clears the stored sid.
        app.pause();
        assertNull(Widgets.stored("sid"));
    }

    @Test
    public void updateFetchesTheWidgetDataAndEveryWidgetShowsIt() throws Exception {
        Widgets.store("demo-sid", null);
        // Widgets 1 and 3 are only bound; updating the leaves widget must still redraw them from
        // the fresh data.
        Widgets.bind(NextClassWidget.class, 1);
        Widgets.bind(AgendaWidget.class, 3);
        View leaves = Widgets.update(LeavesWidget.class, 2);

        JSONObject data = new JSONObject(Widgets.stored("data"));
        assertEquals("CSE 3A", Widgets.text(leaves, R.id.sub));
        assertEquals("CS301", Widgets.text(leaves, R.id.code1));
        // The upcoming classes depend on today's date, so the expected course is read from the
        // stored payload rather than written out.
        assertEquals(data.getJSONArray("upcoming").getJSONObject(0).getString("course"),
                Widgets.text(Widgets.view(1), R.id.course));
        assertEquals("CSE 3A", Widgets.text(Widgets.view(3), R.id.sub));
    }

    @Test
    public void unknownSidSignsOut() throws Exception {
        // A sid the server doesn't know gets a 401, which clears the sid and the old cache alike.
        Widgets.store("nobody", "{\"section\":\"old\"}");
        View leaves = Widgets.update(LeavesWidget.class, 1);
        assertNull(Widgets.stored("sid"));
        assertNull(Widgets.stored("data"));
        assertEquals("Open the app to sign in", Widgets.text(leaves, R.id.sub));
    }

    @Test
    public void withoutSidNoRequestIsMadeAndTheCacheStays() throws Exception {
        Widgets.store(null, "{\"section\":\"old\"}");
        Widgets.update(LeavesWidget.class, 1);
        // The cache must come back unchanged, string for string.
        assertEquals("{\"section\":\"old\"}", Widgets.stored("data"));
    }
}
