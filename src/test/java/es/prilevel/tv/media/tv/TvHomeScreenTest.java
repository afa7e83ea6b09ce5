/*
 * Robolectric tests of what the app publishes to the TV provider's channel, preview_program and
 * watch_next_program tables, read back through TvProviderHost. publish() installs the provider,
 * turns on the live TV feature, starts the app, signs in and leaves the activity. It then waits
 * until both program tables hold two rows, one for the movie and one for the episode. One test
 * follows an episode played to its end out of both tables while the movie's rows stay untouched.
 * The other restarts the activity and checks that the same single channel gets fresh preview
 * programs.
 */
package es.prilevel.tv.media.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.session.PlaybackStopInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvHomeScreenTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Set only by publish(), so every helper below needs publish() to have run first.
     */
    private TvProviderHost tv;

    /**
     * The host hands back a new list on each call, so the polling awaits below see rows inserted
     * since the last look.
     */
    private List<ContentValues> rows(String table) {
        return tv.rows(table);
    }

    /**
     * Values go into a set, so duplicates collapse: two programs on one channel give a one-element
     * set, which the channel check relies on.
     */
    private Set<String> column(String table, String column) {
        Set<String> values = new HashSet<>();
        for (ContentValues row : rows(table)) {
            values.add(row.getAsString(column));
        }
        return values;
    }

    /**
     * Preview and Watch Next programs share the same title column name, so this lookup also works
     * on watch_next_program rows.
     */
    private ContentValues row(String table, String title) {
        for (ContentValues row : rows(table)) {
            if (title.equals(row.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE))) {
                return row;
            }
        }
        // Throwing AssertionError makes a missing row fail the test with the title and table in
        // the message.
        throw new AssertionError(title + " not in " + table);
    }

    /**
     * A TV signed in to the server; the user goes to the home screen.
     */
    private ApiClient publish() throws Exception {
        tv = TvProviderHost.install();
        // Set before app.start() so the feature is already reported when the app first runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.live_tv", true);
        app.start();
        ApiClient client = server.signIn(app);
        // Rows are awaited only after the activity is paused and stopped, which is the user
        // leaving for the home screen.
        app.controller.pause().stop();
        app.await("home screen rows", () -> rows("watch_next_program").size() == 2 && rows("preview_program").size() == 2);
        return client;
    }

    @Test
    public void resumeVideosReachTheHomeScreenAndFinishedOnesGo() throws Exception {
        ApiClient client = publish();

        // An episode shows under its series' name.
        Set<String> titles = new HashSet<>(Arrays.asList("Test Pattern", "Test Show"));
        assertEquals(titles, column("watch_next_program", TvContract.WatchNextPrograms.COLUMN_TITLE));
        assertEquals(titles, column("preview_program", TvContract.PreviewPrograms.COLUMN_TITLE));
        ContentValues channel = rows("channel").get(0);
        assertEquals("Continue Watching", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        // Every preview program must carry the channel row's _id, so the set of channel ids is
        // exactly that one id.
        assertEquals(Collections.singleton(channel.getAsString("_id")), column("preview_program", TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
        ContentValues movie = row("watch_next_program", "Test Pattern");
        assertTrue(movie.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI).contains("/Items/movie1/Images/Primary"));
        // The stored intent URI is parsed back with URI_INTENT_SCHEME to check the action and the
        // extras the app reads to start playback.
        Intent play = Intent.parseUri(row("preview_program", "Test Pattern").getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        assertEquals("es.prilevel.tv.ACTION_START_PLAYBACK", play.getAction());
        assertEquals(server.server.getServerId(), play.getStringExtra("serverId"));
        assertEquals("movie1", play.getStringExtra("itemId"));

        // The episode is watched to its end: no longer resumable, it goes from both rows.
        PlaybackStopInfo stop = new PlaybackStopInfo();
        stop.ItemId = "ep1";
        stop.PositionTicks = 20000000L;
        client.reportPlaybackStop(stop);
        // Waits until the server records the episode as played before the app is told playback
        // ended, so the app's refresh sees it as finished.
        app.await("episode played", () -> server.server.getUserData(ServerRule.USER, "ep1").get("Played").getAsBoolean());
        // This local broadcast with itemType Episode is what prompts the app to rebuild the rows.
        LocalBroadcastManager.getInstance(app.activity).sendBroadcast(new Intent("es.prilevel.tv.ACTION_PLAYBACK_END").putExtra("itemType", "Episode"));
        app.await("episode gone", () -> rows("watch_next_program").size() == 1 && rows("preview_program").size() == 1);
        assertEquals(Collections.singleton("Test Pattern"), column("preview_program", TvContract.PreviewPrograms.COLUMN_TITLE));
        // The movie's Watch Next entry stays as it was.
        assertEquals(movie, rows("watch_next_program").get(0));
        // The refresh reuses the existing channel instead of adding one.
        assertEquals(1, rows("channel").size());
    }

    @Test
    public void anotherStartTakesOverTheChannelItPublished() throws Exception {
        publish();
        // Preview program ids from the first start, compared against the ones left after the
        // restart.
        Set<String> published = column("preview_program", "_id");

        app.controller.destroy();
        app.start();
        app.controller.pause().stop();
        // The host never reuses an id, so an empty intersection with the old ids plus at least one
        // row means every program was deleted and inserted again.
        app.await("programs republished", () -> {
            Set<String> ids = column("preview_program", "_id");
            ids.retainAll(published);
            return ids.isEmpty() && !rows("preview_program").isEmpty();
        });
        // Still one channel and two programs: the second start took over the first channel instead
        // of adding another beside it.
        assertEquals(1, rows("channel").size());
        assertEquals(2, rows("preview_program").size());
    }
}
