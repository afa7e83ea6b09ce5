package es.prilevel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.dto.BaseItemDto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Android's part (Application, then MainActivity created, started and
 * resumed) under Robolectric, with the media server stand-in on a loopback port and the page's
 * sign-in hand-over, printing what shows the app is up. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String[] BRIDGES = {"AndroidAppHost", "ShortcutHelper", "AndroidCredentialManager", "ExoDownloadManager",
            "MediaPlayerBridge", "AndroidSync", "AppSettings", "CameraRoll"};

    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void start() {
        MainActivity activity = app.start();
        WebView webView = app.webView();

        System.out.println("App started: " + activity.getLifecycle().getCurrentState());
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : BRIDGES) {
            Object bridge = app.bridge(name);
            System.out.println("Bridge " + name + ": " + (bridge != null ? bridge.getClass().getName() : "missing"));
        }

        ApiClient client = server.signIn(app);
        Await<ApiClient.GetItemsResponse> views = new Await<>();
        client.getUserViews(client.getUserId(), null, views);
        System.out.print("Signed in to " + server.server.getUrl() + "; views:");
        for (BaseItemDto view : views.get().Items) {
            System.out.print(" " + view.getName());
        }
        System.out.println();
    }
}
