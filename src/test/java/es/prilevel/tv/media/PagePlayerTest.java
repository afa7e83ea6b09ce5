/*
 * Checks that while the web page's own player plays, the app's media session mirrors it and sends
 * transport commands back to the page as script. The page side is driven through the
 * MediaPlayerBridge object that the rule takes from the page, and its reports reach the session
 * only after app.runServices. The session's controller is read from the activity. command builds
 * the script the page receives for a named command.
 */
package es.prilevel.tv.media;

import static es.prilevel.tv.media.MediaClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import es.prilevel.tv.AppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionHost.RealController.class)
public class PagePlayerTest {
    @Rule
    public AppRule app = new AppRule();

    private static String command(String command) {
        return "document.dispatchEvent(new CustomEvent(\"command\",{detail:{command:\"" + command + "\"}}));";
    }

    @Test
    public void thePagesPlayerIsTheSessionsRemote() {
        SessionHost.install(RuntimeEnvironment.getApplication());
        app.start();
        waitFor(() -> MediaControllerCompat.getMediaController(app.activity) != null);
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(app.activity);
        MediaPlayerBridge page = app.bridge("MediaPlayerBridge");
        // The first argument false leaves playback with the page's player, named htmlvideoplayer,
        // as the check at the end of the test also shows.
        page.setPlayback(false, "htmlvideoplayer");
        // The session takes the title, artist and album, a position of 5000 and a volume of 30
        // from this report; false in the sixth place reads as playing.
        page.reportPlayback("movie1", "Test Pattern", "Painter", "Patterns", null, false, true, 5000, 20000, 30);
        // The report reaches the session only once the app's services have run.
        app.runServices();
        waitFor(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);

        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("Test Pattern", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Painter", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Patterns", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(5000, controller.getPlaybackState().getPosition());
        assertEquals(30, controller.getPlaybackInfo().getCurrentVolume());

        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        controls.pause();
        waitFor(() -> command("pause").equals(app.lastJs()));
        controls.skipToNext();
        waitFor(() -> command("nexttrack").equals(app.lastJs()));
        controls.seekTo(1500);
        // seekTo gives 1500 ms, and the page is told 15000000, which is ten thousand units per
        // millisecond.
        waitFor(() -> app.lastJs().contains("playbackManager.seek(15000000)"));

        // The same report with the sixth argument true moves the session to paused.
        page.reportPlayback("movie1", "Test Pattern", "Painter", "Patterns", null, true, true, 6000, 20000, 30);
        app.runServices();
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        page.reportPlaybackStopped();
        app.runServices();
        // The stopped report clears the session's state to none.
        waitFor(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_NONE);

        // A command the app's player can't take leaves the page's player the session's remote.
        page.sendLocalPlaybackCommand("htmlvideoplayer", "playatindex", "first");
        assertFalse(app.activity.getIsPlaybackLocal());
    }

    @Test
    public void beforeTheSessionIsReachedStopAndVolumeDoNothing() {
        app.start();
        MediaPlayerBridge page = app.bridge("MediaPlayerBridge");
        // The page calls before the media browser has connected.
        MediaControllerCompat.setMediaController(app.activity, null);

        // With no controller set, the volume keys must not fail, and stop still reports true.
        page.volumeUp();
        page.volumeDown();
        assertTrue(page.stop("htmlvideoplayer", true));
    }
}
