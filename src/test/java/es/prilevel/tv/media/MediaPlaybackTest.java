/*
 * Plays audio through the app's media session from the controller side and checks the state,
 * metadata, queue, custom actions, notification and the playback reports that the stub server
 * records. start installs the session host, starts the app, signs in and can mark the server as
 * premiere. It also keeps the activity's controller in a field that the small readers state,
 * title, icon and queue use. Playback answers on other threads, so most steps send a transport
 * command and then waitFor its effect. serverId, set by start, prefixes every media id.
 */
package es.prilevel.tv.media;

import static es.prilevel.tv.media.MediaClient.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.R;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.stubs.server.MediaServer;
import es.prilevel.tv.sync.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SessionHost.RealController.class)
public class MediaPlaybackTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set by start, or pointed at a separately built service's session in the notification test.
     */
    private MediaControllerCompat controller;
    private String serverId;

    /**
     * Signs in and takes the app's own media controller; premiere status is what only a test sets.
     */
    private MediaControllerCompat.TransportControls start(boolean premiere) {
        // SessionHost.install runs before app.start, so the session host is in place when the app
        // starts.
        Context context = RuntimeEnvironment.getApplication();
        SessionHost.install(context);
        app.start();
        server.signIn(app);
        serverId = server.server.getServerId();
        if (premiere) {
            // The premiere flag is stored per server, under premiere- followed by the server id.
            new AppSettings(context).set("premiere-" + serverId, "true");
        }
        // The controller is attached to the activity some time after app.start returns, so it is
        // waited for.
        waitFor(() -> MediaControllerCompat.getMediaController(app.activity) != null);
        controller = MediaControllerCompat.getMediaController(app.activity);
        return controller.getTransportControls();
    }

    private int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // -1 stands for "no playback state yet", a value no state constant takes.
        return state == null ? -1 : state.getState();
    }

    private String title() {
        MediaMetadataCompat metadata = controller.getMetadata();
        return metadata == null ? null : String.valueOf(metadata.getDescription().getTitle());
    }

    private int icon(String action) {
        for (PlaybackStateCompat.CustomAction custom : controller.getPlaybackState().getCustomActions()) {
            if (custom.getAction().equals(action)) {
                return custom.getIcon();
            }
        }
        // 0 means the action is not offered in the current state.
        return 0;
    }

    private List<String> queue() {
        List<String> titles = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    private long reports(String kind, String itemId) {
        long count = 0;
        for (MediaServer.PlaybackReport report : server.server.getPlaybackReports()) {
            // Counts only the reports of this kind whose body names this item, so every report
            // body needs an ItemId.
            if (report.kind.equals(kind) && itemId.equals(report.body.get("ItemId").getAsString())) {
                count++;
            }
        }
        return count;
    }

    private String lastReport(String field) {
        List<MediaServer.PlaybackReport> reports = server.server.getPlaybackReports();
        // Reads the newest report, so at least one must have been recorded; a field it lacks reads
        // as an empty string.
        MediaServer.PlaybackReport last = reports.get(reports.size() - 1);
        return last.body.has(field) ? last.body.get(field).getAsString() : "";
    }

    private static AtomicReference<Intent> receive(String action) {
        AtomicReference<Intent> received = new AtomicReference<>();
        // Only broadcasts of this action sent through the local broadcast manager are caught, and
        // the reference keeps the latest one.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void playFromMediaIdWithTransportAndReports() {
        MediaControllerCompat.TransportControls controls = start(true);
        // A media id is the server id, a slash and the item id.
        controls.playFromMediaId(serverId + "/song11", new Bundle());
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Opening", title());
        assertEquals("The Squares", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        controls.pause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // The album art arrives in the metadata later than the pause, so it gets its own wait.
        waitFor(() -> controller.getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null);
        controls.seekTo(300);
        // The position is checked while paused, so it stays at 300 instead of moving on.
        waitFor(() -> controller.getPlaybackState().getPosition() == 300);
        // Next and previous move through the album's queue, where song11 Opening is followed by
        // song12 Second Step.
        controls.skipToNext();
        waitFor(() -> "Second Step".equals(title()));
        controls.skipToPrevious();
        waitFor(() -> "Opening".equals(title()));
        controls.stop();
        // Stop clears both the playback state and the metadata.
        waitFor(() -> state() == PlaybackStateCompat.STATE_NONE && controller.getMetadata() == null);

        // The Stopped report comes after the session stops, so it is waited for. The Start and
        // Progress reports for song11, and the Start for song12 from the skip, were sent earlier.
        waitFor(() -> reports("Stopped", "song11") > 0);
        assertTrue(reports("Start", "song11") > 0);
        assertTrue(reports("Progress", "song11") > 0);
        assertTrue(reports("Start", "song12") > 0);
    }

    @Test
    public void playWithoutPremiereStatusEndsInTheSessionsError() {
        MediaControllerCompat.TransportControls controls = start(false);
        controls.playFromMediaId(serverId + "/song11", new Bundle());
        // Without the premiere flag, playback ends in the session's error state with a message
        // naming premiere, and no Start report reaches the server.
        waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR);
        assertTrue(controller.getPlaybackState().getErrorMessage().toString().contains("Premiere is required"));
        assertEquals(0, reports("Start", "song11"));

        // A server the app is not signed in to.
        controls.playFromMediaId("elsewhere/song11", new Bundle());
        // An unknown server also ends in the error state, but with an empty message, which tells
        // it apart from the premiere case.
        waitFor(() -> state() == PlaybackStateCompat.STATE_ERROR && controller.getPlaybackState().getErrorMessage().length() == 0);
    }

    @Test
    public void playFromSearch() {
        MediaControllerCompat.TransportControls controls = start(true);
        controls.playFromSearch("Duet", new Bundle());
        // A query matching a song's title plays that song.
        waitFor(() -> "Duet".equals(title()) && state() == PlaybackStateCompat.STATE_PLAYING);

        // An empty query plays songs picked at random.
        controls.playFromSearch("", new Bundle());
        // getQueue is null-checked because the queue can be null before it is filled; here it
        // fills with five songs.
        waitFor(() -> controller.getQueue() != null && queue().size() == 5 && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void customActionsFlipFavouriteRepeatAndShuffle() {
        MediaControllerCompat.TransportControls controls = start(true);
        AtomicReference<Intent> favouritesChanged = receive(PlaybackManager.ACTION_FAVORITES_CHANGED);
        controls.playFromMediaId(serverId + "/song12", new Bundle());
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        controls.pause();
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // Pausing first gives a steady state to read the icon from; the outline icon means the
        // song is not a favourite.
        assertEquals(R.drawable.ic_baseline_favorite_border_24, icon("es.prilevel.tv.FAVORITE"));
        Bundle none = new Bundle();

        controls.sendCustomAction("es.prilevel.tv.FAVORITE", none);
        // The favourites-changed broadcast marks the server call as done, so the server's flag can
        // be read next.
        waitFor(() -> favouritesChanged.get() != null);
        assertTrue(server.server.isFavorite(ServerRule.USER, "song12"));

        controls.sendCustomAction("com.emby.setrepeat", none);
        // The test waits for the repeat icon to switch on; by then the state has been rebuilt and
        // shows the filled favourite icon.
        waitFor(() -> icon("com.emby.setrepeat") == R.drawable.ic_repeat_on_24);
        assertEquals(R.drawable.ic_baseline_favorite_24, icon("es.prilevel.tv.FAVORITE"));
        // A progress report sent after the change carries RepeatAll.
        waitFor(() -> reports("Progress", "song12") > 0 && lastReport("RepeatMode").equals("RepeatAll"));

        controls.sendCustomAction("com.emby.shuffle", none);
        // The shuffle action sets the session's shuffle mode to all, and later reports carry
        // Shuffle true.
        waitFor(() -> controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL);
        assertEquals(R.drawable.ic_shuffle_on_black_24dp, icon("com.emby.shuffle"));
        waitFor(() -> lastReport("Shuffle").equals("true"));
    }

    @Test
    public void queueListsSkipsAndReplaysTheLastAudioQueue() {
        MediaControllerCompat.TransportControls controls = start(true);
        controls.playFromMediaId(serverId + "/song11", new Bundle());
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING && controller.getQueue() != null);
        // Playing one song from an album queues the whole album in order.
        assertEquals(Arrays.asList("Opening", "Second Step", "Last Call"), queue());

        // Queue item id 2 picks Last Call, the third entry.
        controls.skipToQueueItem(2);
        waitFor(() -> "Last Call".equals(title()));
        // Last Call is the final entry, so the state becomes stopped once it has played through.
        waitFor(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        // The count is taken before the replay, so the next wait sees a new Start for song13.
        long starts = reports("Start", "song13");

        // Nothing is loaded now: play replays the queue saved when it ended.
        controls.play();
        // A further Start report for song13 shows the replay playing the song that was current
        // when the queue ended.
        waitFor(() -> reports("Start", "song13") > starts);
        assertEquals(Arrays.asList("Opening", "Second Step", "Last Call"), queue());
    }

    @Test
    public void playAllOfAnArtistPlaysTheirSongs() {
        // The server lists an artist as a folder; its "Play All" entry asks for the artist's songs.
        start(true).playFromMediaId(serverId + "/artist1", new Bundle());
        // Waiting for either state lets a failure show as a wrong state instead of a timeout.
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING || state() == PlaybackStateCompat.STATE_ERROR);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // The queue holds the artist's songs, Opening and Duet among them.
        assertTrue(queue().containsAll(Arrays.asList("Opening", "Duet")));
    }

    @Test
    public void notificationWhilePlayingWithWorkingActions() throws Exception {
        start(true);
        // A separately built service instance, so its foreground notification can be read through
        // its shadow; the controller field is pointed at its session.
        ServiceController<MediaService> service = Robolectric.buildService(MediaService.class).create();
        controller = new MediaControllerCompat(app.activity, service.get().getSessionToken());
        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);

        controller.getTransportControls().playFromMediaId(serverId + "/song11", new Bundle());
        waitFor(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Opening", shadowOf(shown).getContentTitle().toString());
        // Four actions: the second toggles play and pause, and the fourth stops.
        assertEquals(4, shown.actions.length);

        // The play/pause action is a command the service handles.
        service.withIntent(shadowOf(shown.actions[1].actionIntent).getSavedIntent()).startCommand(0, 1);
        waitFor(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        // A start that only asks for the foreground names no command.
        service.withIntent(new Intent(app.activity, MediaService.class).setAction(MediaService.ACTION_CMD).putExtra("startForeground", true)).startCommand(0, 2);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // Stop is a broadcast to the service's receiver; the notification goes with the playback.
        shown.actions[3].actionIntent.send();
        waitFor(() -> state() == PlaybackStateCompat.STATE_NONE);
        // After stop, the service leaves the foreground and no notification remains active.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void audioItemEndBroadcastsItsType() {
        MediaControllerCompat.TransportControls controls = start(true);
        AtomicReference<Intent> ended = receive("es.prilevel.tv.ACTION_PLAYBACK_END");
        controls.playFromMediaId(serverId + "/song13", new Bundle());
        // The song plays to its end, and the end broadcast carries the item's type.
        waitFor(() -> ended.get() != null);
        assertEquals("Audio", ended.get().getStringExtra("itemType"));
        // The queue is saved as the last played queue once playback ends.
        assertFalse(new AppSettings(app.activity).getLastPlayedQueue().isEmpty());
    }
}
