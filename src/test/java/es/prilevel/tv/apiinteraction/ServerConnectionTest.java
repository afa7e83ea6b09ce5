package es.prilevel.tv.apiinteraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.Await;
import es.prilevel.tv.MainApp;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.apiinteraction.android.AndroidCredentialManager;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.ImageOptions;
import es.prilevel.tv.model.dto.UserItemDataDto;
import es.prilevel.tv.model.entities.ImageType;
import es.prilevel.tv.model.session.PlaybackProgressInfo;
import es.prilevel.tv.model.session.PlaybackStopInfo;
import es.prilevel.tv.model.session.ProgressEvent;
import es.prilevel.tv.stubs.server.MediaServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * Reduces items to their names, for membership checks and readable assertion messages.
     */
    private static List<String> names(List<BaseItemDto> items) {
        List<String> names = new ArrayList<>();
        for (BaseItemDto item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /**
     * Takes alternating keys and values: query("ParentId", "music") gives {ParentId=music}. An odd
     * count throws ArrayIndexOutOfBoundsException on the last pairs[i + 1].
     */
    private static HashMap<String, String> query(String... pairs) {
        HashMap<String, String> query = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            query.put(pairs[i], pairs[i + 1]);
        }
        return query;
    }

    @Test
    public void signInHandOverReplayedAndMoved() {
        app.start();
        ApiClient client = server.signIn(app);
        assertEquals(ServerRule.TOKEN, client.getAccessToken());
        assertEquals(ServerRule.USER, client.getUserId());

        // A restart of the app replays the stored credentials.
        ConnectionManager restarted = new ConnectionManager(RuntimeEnvironment.getApplication());
        // A fresh ConnectionManager over the same application yields the token again, which shows
        // the credentials were stored and not only held in memory.
        assertEquals(ServerRule.TOKEN, restarted.getApiClient(server.server.getServerId()).getAccessToken());

        AndroidCredentialManager credentials = app.bridge("AndroidCredentialManager");
        // Points the server's address at port 1. The client obtained before the change is expected
        // to follow, which shows it is updated in place.
        credentials.onServerAddressChanged(server.server.getServerId(), "http://127.0.0.1:1");
        assertEquals("http://127.0.0.1:1", client.getServerAddress());

        // Malformed JSON must leave the existing single client in place rather than clear or
        // duplicate it.
        credentials.updateCredentials("{not json");
        assertEquals(1, ((MainApp) RuntimeEnvironment.getApplication()).getConnectionManager().getApiClients().size());
    }

    @Test
    public void addressDetectionPicksTheAnsweringAddress() {
        app.start();
        AndroidCredentialManager credentials = app.bridge("AndroidCredentialManager");
        String id = server.server.getServerId();
        credentials.updateCredentials("{\"Servers\":[{\"Id\":\"" + id + "\",\"ManualAddress\":\"http://127.0.0.1:1\",\"LocalAddress\":\""
                + server.server.getUrl() + "\",\"AccessToken\":\"alice-token\",\"UserId\":\"user1\"}]}");
        assertEquals(server.server.getUrl() + " Local", ServerRule.connect(server.apiClient()));

        // Both addresses are unreachable here, so no URL is determined and the client is left
        // without an address.
        credentials.updateCredentials("{\"Servers\":[{\"Id\":\"" + id + "\",\"ManualAddress\":\"http://127.0.0.1:1\",\"LocalAddress\":\"http://localhost:1\"}]}");
        assertNull(ServerRule.connect(server.apiClient()));
        assertNull(server.apiClient().getServerAddress());
    }

    @Test
    public void lostNetworkMakesClientsFindTheirServerAgain() {
        app.start();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is captured before it is taken away, so the same Network object can
        // later be reported as lost.
        Network wifi = connectivity.getActiveNetwork();
        // Android reports the default network to a callback as it registers.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        ApiClient client = server.signIn(app);
        assertEquals(server.server.getUrl(), client.getServerAddress());

        // The connectivity state and the callbacks both report the loss, so the app sees the same
        // picture either way.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }

        // After the loss the client no longer holds a resolved address.
        assertNull(client.getServerAddress());
    }

    @Test
    public void restCallsReturnTheServersData() {
        app.start();
        ApiClient client = server.signIn(app);

        Await<ApiClient.GetItemsResponse> songs = new Await<>();
        client.getItems(ServerRule.USER, query("ParentId", "album1", "SortBy", "SortName"), songs);
        // The stub library's album1 holds three songs.
        assertEquals(3, songs.get().TotalRecordCount);

        Await<BaseItemDto> item = new Await<>();
        client.getItem(ServerRule.USER, "song11", item);
        assertEquals("album1", item.get().getAlbumId());

        Await<BaseItemDto[]> latest = new Await<>();
        client.getLatestItems(ServerRule.USER, query("ParentId", "music"), latest);
        assertTrue(latest.get().length > 0);

        Await<ApiClient.GetItemsResponse> resume = new Await<>();
        client.getResumeItems(query("MediaTypes", "Video"), resume);
        // The names go into the message, so a failure shows which resume items came back.
        assertTrue(names(resume.get().Items).toString(), resume.get().Items.size() >= 2);

        Await<ApiClient.GetItemsResponse> views = new Await<>();
        client.getUserViews(ServerRule.USER, null, views);
        // The stub library has four top-level views.
        assertEquals(4, views.get().Items.size());

        Await<ApiClient.GetItemsResponse> artists = new Await<>();
        client.getArtistItems(query("ParentId", "music"), artists);
        Await<ApiClient.GetItemsResponse> albumArtists = new Await<>();
        client.getAlbumArtistItems(query("ParentId", "music"), albumArtists);
        Await<ApiClient.GetItemsResponse> genres = new Await<>();
        client.getGenres(query("ParentId", "music"), genres);
        assertTrue(names(artists.get().Items).contains("The Squares"));
        assertFalse(albumArtists.get().Items.isEmpty());
        assertTrue(names(genres.get().Items).contains("Jazz"));

        Await<Long> bitrate = new Await<>();
        client.detectBitrate(bitrate);
        assertEquals(200000000L, (long) bitrate.get());
    }

    @Test
    public void wrongTokenIsRefused() {
        app.start();
        AndroidCredentialManager credentials = app.bridge("AndroidCredentialManager");
        // The address is right but the token "stolen" isn't one the server accepts. Connecting
        // still resolves the address, and the item request itself must fail.
        credentials.updateCredentials(server.credentialsJson("stolen", server.server.getUrl()));
        ApiClient client = server.apiClient();
        ServerRule.connect(client);

        Await<BaseItemDto> item = new Await<>();
        client.getItem(ServerRule.USER, "song11", item);
        assertNotNull(item.failure());
    }

    @Test
    public void favouriteFlipsOnTheServer() {
        app.start();
        ApiClient client = server.signIn(app);

        Await<UserItemDataDto> on = new Await<>();
        // Each flip is checked twice: in the returned user data and in the server's own record for
        // USER.
        client.favoriteItem("song12", true, on);
        assertTrue(on.get().getIsFavorite());
        assertTrue(server.server.isFavorite(ServerRule.USER, "song12"));

        Await<UserItemDataDto> off = new Await<>();
        client.favoriteItem("song12", false, off);
        assertFalse(off.get().getIsFavorite());
        assertFalse(server.server.isFavorite(ServerRule.USER, "song12"));
    }

    @Test
    public void playbackReportsReachTheServerThrottled() throws Exception {
        app.start();
        ApiClient client = server.signIn(app);

        PlaybackProgressInfo info = new PlaybackProgressInfo();
        info.ItemId = "song11";
        info.PlaySessionId = "s1";
        client.reportPlaybackStart(info);
        info.EventName = ProgressEvent.TimeUpdate;
        info.PositionTicks = 10000000;
        client.reportPlaybackProgress(info);
        // Where playback is expected to be, shortly after: dropped.
        info.PositionTicks = 10000001;
        // One tick past the previous report, with the same event, so the client drops it. Only
        // four reports should reach the server.
        client.reportPlaybackProgress(info);
        info.EventName = ProgressEvent.Pause;
        info.IsPaused = true;
        // The event name changes to Pause, so this report passes the throttle although the
        // position moved by no more than the dropped one.
        client.reportPlaybackProgress(info);
        PlaybackStopInfo stop = new PlaybackStopInfo();
        stop.ItemId = "song11";
        stop.PositionTicks = 20000000;
        client.reportPlaybackStop(stop);

        List<MediaServer.PlaybackReport> reports = server.server.getPlaybackReports();
        // Polls for up to 200 × 10 ms = 2 s until four reports arrive. The extra 100 ms afterwards
        // gives a wrongly sent fifth report time to show up.
        for (int i = 0; i < 200 && reports.size() < 4; i++) {
            Thread.sleep(10);
            reports = server.server.getPlaybackReports();
        }
        Thread.sleep(100);
        reports = server.server.getPlaybackReports();
        // The requests go out in parallel, so their order at the server isn't fixed.
        List<String> kinds = new ArrayList<>();
        for (MediaServer.PlaybackReport report : reports) {
            // Builds keys such as "Progress:TimeUpdate", or "Progress:Pause:paused" when IsPaused
            // is true, so the sorted list can be compared as text.
            kinds.add(report.kind + (report.body.has("EventName") ? ":" + report.body.get("EventName").getAsString() : "")
                    + (report.body.has("IsPaused") && report.body.get("IsPaused").getAsBoolean() ? ":paused" : ""));
            if (report.kind.equals("Stopped")) {
                assertEquals(20000000L, report.body.get("PositionTicks").getAsLong());
            }
        }
        java.util.Collections.sort(kinds);
        assertEquals("[Progress:Pause:paused, Progress:TimeUpdate, Start, Stopped]", kinds.toString());
    }

    @Test
    public void scaledImageUrlsAreServed() throws Exception {
        app.start();
        ApiClient client = server.signIn(app);
        ImageOptions options = new ImageOptions();
        options.setImageType(ImageType.Primary);
        options.setMaxWidth(100);

        // The returned URL is then fetched with the app's own OkHttpClient, so the request goes
        // the way the app's image requests would.
        String url = client.getScaledImageUrl("album1", options, null);

        okhttp3.Response response = ((MainApp) RuntimeEnvironment.getApplication()).getOkHttpClient()
                .newCall(new Request.Builder().url(url).build()).execute();
        // A 200 answer with an image content type and a non-empty body shows the scaled URL is one
        // the server serves.
        assertEquals(200, response.code());
        assertTrue(response.header("Content-Type").startsWith("image/"));
        assertTrue(response.body().bytes().length > 0);
    }
}
