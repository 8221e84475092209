/*
 * Tests MainActivity's WebView shell: its settings, the home page load and history kept across
 * recreation. Links given to the activity as moodlemobile intents are held until the first page
 * has finished, then handed to the page as evaluated JavaScript, and links clicked in the page go
 * the same way. Other tests check that the app's own host loads in place while other hosts open an
 * ACTION_VIEW intent, that back walks WebView history before finishing, and that the JavaScript
 * bridge pins each widget kind to its own provider when the launcher supports pinning.
 */
package tech.zensavex.classday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 to 4 and 6: the WebView shell, its links, back and widget pinning. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The script the activity runs to hand a link to the page; it checks the page function exists
     * before calling it, and the slashes arrive escaped.
     */
    private static final String CALL = "window.classDayLink && window.classDayLink(\"moodlemobile:\\/\\/%s\")";

    static WebView web(Activity activity) {
        // The WebView is taken as the first child of the content view, so the activity must set it
        // as its content.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Intent link(String target) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("moodlemobile://" + target));
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, enough for shouldOverrideUrlLoading to decide by
        // URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startOpensTheSiteAndRecreationRestoresHistory() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(app.get());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        // The user agent keeps the WebView's own string and adds the app's marker at the end.
        assertTrue(settings.getUserAgentString().endsWith(" ClassDayAndroid/1"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(web).getJavascriptInterface("ClassDayAndroid"));
        assertEquals("https://classday.example/", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).pushEntryToHistory("https://classday.example/timetable");
        // Recreation goes through saved state, so the page last pushed to history is the one
        // loaded again.
        app.recreate();
        assertEquals("https://classday.example/timetable", shadowOf(web(app.get())).getLastLoadedUrl());
    }

    @Test
    public void linksWaitForTheFirstPageThenGoOutAtOnce() {
        // The launch intent carries one link and the new intent a second, both before any page has
        // finished.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, link("first")).setup();
        WebView web = web(app.get());
        app.newIntent(link("second"));
        // Nothing is evaluated until onPageFinished has run.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());

        shadowOf(web).getWebViewClient().onPageFinished(web, "https://classday.example/");
        // Once the page finishes, the held link is sent; the last one evaluated is the second.
        assertEquals(String.format(CALL, "second"), shadowOf(web).getLastEvaluatedJavascript());
        app.newIntent(link("third"));
        // After the first page, each link goes out at once.
        assertEquals(String.format(CALL, "third"), shadowOf(web).getLastEvaluatedJavascript());
        // A moodlemobile URL clicked in the page is taken over, returning true, and sent to the
        // page in the same way.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("moodlemobile://fourth")));
        assertEquals(String.format(CALL, "fourth"), shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void ownHostStaysInTheWebViewOtherHostsGoToAnotherApp() {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = shadowOf(web(app)).getWebViewClient();
        // The app's own host returns false, so the WebView loads it and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web(app), request("https://classday.example/leaves")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Any other host is taken over and opened by another app with ACTION_VIEW on the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web(app), request("https://maps.example/room")));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://maps.example/room", out.getDataString());
    }

    @Test
    public void backWalksTheHistoryThenLeaves() {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        shadowOf(web(app)).setCanGoBack(true);
        app.onBackPressed();
        assertEquals(1, shadowOf(web(app)).getGoBackInvocations());
        // With history, back only goes back one page and leaves the activity running.
        assertFalse(app.isFinishing());

        shadowOf(web(app)).setCanGoBack(false);
        app.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(app.isFinishing());
    }

    @Test
    public void pinWidgetPicksTheProviderByKind() throws Exception {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        Object bridge = shadowOf(web(app)).getJavascriptInterface("ClassDayAndroid");
        // The bridge methods are found by reflection and made accessible, so the test also reaches
        // them if the bridge class isn't public.
        Method canPin = bridge.getClass().getMethod("canPinWidgets");
        Method pin = bridge.getClass().getMethod("pinWidget", String.class);
        canPin.setAccessible(true);
        pin.setAccessible(true);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);

        // Without pinning support both calls return false and no widget id is bound.
        shadowOf(manager).setRequestPinAppWidgetSupported(false);
        assertEquals(false, canPin.invoke(bridge));
        assertEquals(false, pin.invoke(bridge, "leaves"));
        assertEquals(0, manager.getAppWidgetIds(new ComponentName(app, LeavesWidget.class)).length);

        shadowOf(manager).setRequestPinAppWidgetSupported(true);
        assertEquals(true, canPin.invoke(bridge));
        assertEquals(true, pin.invoke(bridge, "leaves"));
        assertEquals(true, pin.invoke(bridge, "agenda"));
        assertEquals(true, pin.invoke(bridge, "week"));
        // The shadow manager binds an id for each granted pin request, so one id per provider
        // shows leaves, agenda and week each went to its own provider.
        for (Class<?> provider : new Class<?>[] {LeavesWidget.class, AgendaWidget.class, NextClassWidget.class}) {
            assertEquals(1, manager.getAppWidgetIds(new ComponentName(app, provider)).length);
        }
    }
}
