/*
 * Tests casting through the app's media session. With CastHost standing in for a cast session, the
 * session's transport controls turn into cast messages carrying commands and the access token.
 * Next-track goes to the page's JavaScript. Volume works both ways: 40 on the controller becomes
 * 0.4 on the device, and 0.7 from the device becomes 70 on the controller and in a page call.
 * Without the shadows, the cast context fails for want of Play services while the media service
 * still runs.
 */
package es.prilevel.tv.chromecast;

import static es.prilevel.tv.media.MediaClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.session.MediaControllerCompat;

import com.google.android.gms.cast.framework.ModuleUnavailableException;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.media.MediaPlayerBridge;
import es.prilevel.tv.media.SessionHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CastingTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Signs in, the page selects the cast player, and the app's media controller is returned.
     */
    private MediaControllerCompat castSession() {
        // SessionHost is installed before the app starts, so the app's media session can be
        // captured.
        SessionHost.install(RuntimeEnvironment.getApplication());
        app.start();
        server.signIn(app);
        // The controller is attached asynchronously, so the test waits for it before selecting a
        // player.
        waitFor(() -> MediaControllerCompat.getMediaController(app.activity) != null);
        ((MediaPlayerBridge) app.bridge("MediaPlayerBridge")).setPlayback(false, "chromecast");
        app.runServices();
        return MediaControllerCompat.getMediaController(app.activity);
    }

    @Test
    @Config(shadows = {SessionHost.RealController.class, CastHost.SharedContext.class})
    public void sessionTransportAndVolumeReachTheCastSession() {
        // Installed before the app starts, so the cast context hands out this session once the
        // service looks for one.
        CastHost cast = CastHost.install(RuntimeEnvironment.getApplication());
        MediaControllerCompat controller = castSession();
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();

        controls.pause();
        controls.play();
        controls.seekTo(90500);
        controls.stop();
        waitFor(() -> cast.messages.size() == 4);
        List<String> commands = new ArrayList<>();
        for (String message : cast.messages) {
            // Keeps only the command value. A message without a "command" field stays whole and
            // would fail the list comparison.
            commands.add(message.replaceAll(".*\"command\":\"(\\w+)\".*", "$1"));
        }
        assertEquals(Arrays.asList("Pause", "Unpause", "Seek", "Stop"), commands);
        // seekTo takes milliseconds; 90,500 ms is sent as a position of about 90 seconds, hence
        // the check on the "90" prefix.
        assertTrue(cast.messages.get(2), cast.messages.get(2).contains("\"position\":90"));
        assertTrue(cast.messages.get(0), cast.messages.get(0).contains("\"accessToken\":\"" + ServerRule.TOKEN + "\""));

        // Next and previous go to the page, which runs the cast queue.
        controls.skipToNext();
        waitFor(() -> app.lastJs().contains("{command:\"nexttrack\"}"));

        // The controller's 0–100 scale maps to the device's 0–1 scale: 40 becomes 0.4, and 0.7
        // back becomes 70.
        controller.setVolumeTo(40, 0);
        waitFor(() -> cast.volume == 0.4);
        cast.changeVolume(0.7);
        waitFor(() -> controller.getPlaybackInfo().getCurrentVolume() == 70);
        assertEquals("if(window.Chromecast){Chromecast.onDeviceVolumeChanged(70, false);}", app.lastJs());
    }

    @Test
    public void withoutPlayServicesTheServiceStartsWithCastingOff() {
        MediaControllerCompat controller = castSession();
        controller.getTransportControls().pause();
        // A playback state shows the service came up and handled the command even without casting.
        waitFor(() -> controller.getPlaybackState() != null);
        try {
            // Without CastHost's shadows, this call reaches the real cast framework.
            Chromecast.getCastContext(app.activity);
            throw new AssertionError("cast started");
        } catch (ClassNotFoundException expected) {
            // The framework read the manifest's options and stopped only for want of Play services.
            assertTrue(String.valueOf(expected.getCause()), expected.getCause().getCause() instanceof ModuleUnavailableException);
        }
    }
}
