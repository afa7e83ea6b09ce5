/*
 * Robolectric tests of MainActivity, each started through AppRule. They check that the page loads
 * with its bridges registered, that only the page's own origin gets the camera, and that key
 * events reach the page as scripts. They also check that a shortcut launch waits until the page
 * has loaded, and that a home screen program intent makes the page start playback.
 */
package es.prilevel.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.download.exo.ExoDownloadManager;
import es.prilevel.tv.media.tv.RecommendationManager;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.sync.AndroidSync;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.CameraRoll;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void startsWithPageAndBridges() {
        MainActivity activity = app.start();

        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED));
        assertEquals("file:///android_asset/index.html", shadowOf(app.webView()).getLastLoadedUrl());
        assertTrue(app.bridge("AndroidAppHost") instanceof AndroidAppHost);
        assertTrue(app.bridge("ShortcutHelper") instanceof ShortcutHelper);
        assertTrue(app.bridge("ExoDownloadManager") instanceof ExoDownloadManager);
        assertTrue(app.bridge("AndroidSync") instanceof AndroidSync);
        assertTrue(app.bridge("AppSettings") instanceof AppSettings);
        assertTrue(app.bridge("CameraRoll") instanceof CameraRoll);
        // Pages loaded from file URLs may not read other origins.
        assertFalse(app.webView().getSettings().getAllowUniversalAccessFromFileURLs());
    }

    /**
     * The one-element array lets the anonymous request record the answer. The result stays null if
     * the client neither grants nor denies during the call, and a deny is stored as an empty array
     * so it differs from that null.
     */
    private static String[] askPermission(WebChromeClient client, String origin) {
        String[][] answer = {null};
        client.onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = resources;
            }

            @Override
            public void deny() {
                answer[0] = new String[0];
            }
        });
        return answer[0];
    }

    @Test
    public void onlyThePagesOwnOriginGetsTheCamera() {
        app.start();
        WebChromeClient client = shadowOf(app.webView()).getWebChromeClient();

        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, askPermission(client, "file:///"));
        assertArrayEquals(new String[0], askPermission(client, "https://other.example"));
    }

    @Test
    public void keysReachThePage() {
        app.start();

        // D-pad up becomes a keydown KeyboardEvent with key "ArrowUp" and keyCode 38. The test
        // uses contains because the rest of the event's fields are not checked.
        app.webView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        String js = app.lastJs();
        assertTrue(js, js.contains("new KeyboardEvent(\"keydown\",{key:\"ArrowUp\",keyCode:38"));

        app.webView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        app.webView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // After both the down and the up of play/pause, the last script the page got is a
        // "playpause" command event, not a keyboard event.
        assertEquals("document.dispatchEvent(new CustomEvent(\"command\",{detail:{command:\"playpause\"}}));", app.lastJs());
    }

    @Test
    public void shortcutIntentTellsThePageOnceItHasLoaded() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("ACTION_APPSHORTCUT").putExtra("shortcutid", "music");
        app.start(intent);
        // Nothing has been sent to the page yet, because the shortcut waits for the page to finish
        // loading.
        assertNull(app.lastJs());

        // Calls the WebViewClient directly, as the WebView would when index.html finishes loading.
        shadowOf(app.webView()).getWebViewClient().onPageFinished(app.webView(), "file:///android_asset/index.html");

        assertEquals("document.dispatchEvent(new CustomEvent(\"appshortcut\",{detail:{id:\"music\"}}));", app.lastJs());
    }

    @Test
    public void homeScreenProgramMakesThePagePlayItsItem() {
        MainActivity activity = app.start();
        // A minimal item, only a ServerId and an Id, which the startplayback event carries as
        // serverId and itemId.
        BaseItemDto item = (BaseItemDto) new GsonJsonSerializer().DeserializeFromString("{\"ServerId\":\"server1\",\"Id\":\"movie1\"}", BaseItemDto.class);

        // Delivers the intent to the running activity as a new intent, the way a home screen
        // program reopens the app.
        app.controller.newIntent(RecommendationManager.getIntent(activity, item));

        assertEquals("document.dispatchEvent(new CustomEvent(\"startplayback\",{detail:{serverId:\"server1\",itemId:\"movie1\"}}));", app.lastJs());
    }
}
