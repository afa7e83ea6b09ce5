package es.prilevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import es.prilevel.tv.logging.AppLogger;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android does (Application, then MainActivity created, started and
 * resumed) and reads what the page is sent.
 */
public class AppRule extends ExternalResource {
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Override
    protected void before() {
        AppLogger.Current = null;
    }

    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    public WebView webView() {
        return (WebView) activity.getWebView().getView();
    }

    /**
     * The page's bridge object, as the page reaches it by name.
     */
    @SuppressWarnings("unchecked")
    public <T> T bridge(String name) {
        return (T) shadowOf(webView()).getJavascriptInterface(name);
    }

    /**
     * Runs what is posted to the main thread and returns the last JavaScript the page got.
     */
    public String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    @Override
    protected void after() {
        AppLogger.Current = null;
    }
}
