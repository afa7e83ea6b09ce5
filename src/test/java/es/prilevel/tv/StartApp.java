package es.prilevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Android's part (Application, then MainActivity created, started and
 * resumed) under Robolectric, printing what shows the app is up. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppRule.initWorkManager();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) activity.getWebView().getView();

        System.out.println("App started: " + activity.getLifecycle().getCurrentState());
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"AndroidAppHost", "ShortcutHelper", "ExoDownloadManager", "AndroidSync", "AppSettings", "CameraRoll"}) {
            Object bridge = shadowOf(webView).getJavascriptInterface(name);
            System.out.println("Bridge " + name + ": " + (bridge != null ? bridge.getClass().getName() : "missing"));
        }
    }
}
