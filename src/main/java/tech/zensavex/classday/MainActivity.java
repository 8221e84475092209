/*
 * Hosts the site in a single WebView with JavaScript, DOM storage, cookies and a bridge object.
 * Links using the custom scheme, whether from incoming intents or from in-page navigation, are
 * handed to the page's window.classDayLink. Until the first page finishes loading they are held in
 * pendingLink. Page loads, pausing and widget pinning all save the session for the widgets, and
 * pausing also starts a widget refresh.
 */
package tech.zensavex.classday;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    /**
     * This is set after the first onPageFinished and never cleared, so later links are delivered
     * straight away.
     */
    private boolean pageReady;
    /**
     * Only the latest undelivered link is kept. A second link arriving before the page loads
     * replaces the first.
     */
    private String pendingLink;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        web = new WebView(this);
        setContentView(web);

        // The listener pads the WebView by the system-bar and keyboard insets and consumes them,
        // so content stays clear of both.
        if (Build.VERSION.SDK_INT >= 30) { // Android 11+: pad for system bars and keyboard.
            web.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The suffix lets the page tell it is running inside this app.
        settings.setUserAgentString(settings.getUserAgentString() + " ClassDayAndroid/1");

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);

        // The page reaches the bridge as window.ClassDayAndroid.
        web.addJavascriptInterface(new Bridge(), "ClassDayAndroid");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // moodlemobile:// links go to the page instead of being loaded.
                if ("moodlemobile".equals(uri.getScheme())) {
                    deliver(uri.toString());
                    return true;
                }
                // Keep our own host in-app; hand everything else to Android.
                if ("classday.example".equals(uri.getHost())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) { }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This also lets a queued link go out on the next line.
                pageReady = true;
                // Runs on every page load, reloads included.
                WidgetData.saveSession(MainActivity.this);
                if (pendingLink != null) deliver(pendingLink);
            }
        });

        // This runs before any load starts, so a link in the launching intent is queued rather
        // than evaluated against an empty page.
        handle(getIntent());
        // On recreation the saved history is restored instead of reloading the start page.
        if (saved != null) web.restoreState(saved);
        else web.loadUrl("https://classday.example/");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null && "moodlemobile".equals(data.getScheme())) deliver(data.toString());
    }

    private void deliver(String link) {
        if (!pageReady) { pendingLink = link; return; }
        pendingLink = null;
        // quote() yields a JS string literal — the link is untrusted input.
        web.evaluateJavascript("window.classDayLink && window.classDayLink(" + JSONObject.quote(link) + ")", null);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        web.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cookies are written to persistent storage now, so the session survives if the process is
        // killed while paused.
        CookieManager.getInstance().flush();
        // Keep the widgets in step with whatever just happened in the app.
        WidgetData.saveSession(this);
        WidgetData.refreshAsync(this, null);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    /**
     * Bridge object exposed to the page as window.ClassDayAndroid.
     * @JavascriptInterface methods run on a WebView binder thread.
     */
    private final class Bridge {
        /** Pinning needs Android 8+ on a launcher that implements it. */
        @JavascriptInterface
        public boolean canPinWidgets() {
            AppWidgetManager mgr = getSystemService(AppWidgetManager.class);
            return mgr != null && mgr.isRequestPinAppWidgetSupported();
        }

        /** Ask the launcher to pin one of our widgets. */
        @JavascriptInterface
        public boolean pinWidget(String kind) {
            // "leaves" and "agenda" pick those providers, and any other kind, null included, pins
            // NextClassWidget. The session is saved first so the new widget has data to show.
            AppWidgetManager mgr = getSystemService(AppWidgetManager.class);
            if (mgr == null || !mgr.isRequestPinAppWidgetSupported()) return false;
            WidgetData.saveSession(MainActivity.this);
            Class<?> provider = "leaves".equals(kind) ? LeavesWidget.class
                    : "agenda".equals(kind) ? AgendaWidget.class : NextClassWidget.class;
            return mgr.requestPinAppWidget(new ComponentName(MainActivity.this, provider), null, null);
        }
    }
}
