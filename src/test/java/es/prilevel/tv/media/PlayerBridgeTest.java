/*
 * Drives the native players through MediaPlayerBridge and reads the JavaScript they send back to
 * the page, covering video, audio lists, tracks, transport, display settings, downloads and
 * errors. Shadows stand in for the device parts the player needs, and start adds pass-through
 * decoders before it starts and signs in the app. playVideo and playSongs build the page's
 * arguments from the server's item data, and expect walks the captured page scripts in order
 * through the seen index. player and selected reach into MediaService by reflection to see which
 * tracks ExoPlayer chose.
 */
package es.prilevel.tv.media;

import static es.prilevel.tv.media.MediaClient.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.Await;
import es.prilevel.tv.R;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.stubs.server.MediaServer;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.data.database.AndroidLocalDatabase;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's player: the calls the page makes on MediaPlayerBridge, and the JavaScript it gets
 * back on VlcVideoPlayer / VlcAudioPlayer. The device's H.264 and AAC decoders pass the samples
 * through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionHost.RealController.class, PlayerBridgeTest.WavRetriever.class, PlayerBridgeTest.TimedAudioTrack.class,
        PlayerBridgeTest.DeviceSurfaceView.class})
public class PlayerBridgeTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();

    // Every script the page has received, in order; seen is the index just after the last one
    // expect matched.
    private List<String> page;
    private int seen;
    private ApiClient client;
    private MediaPlayerBridge bridge;

    /**
     * The device's media framework reads a WAV file's length from its header.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class WavRetriever {
        /**
         * Set by setDataSource and read again on each extractMetadata call, whatever key is asked
         * for.
         */
        private String path;

        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
        }

        @Implementation
        protected String extractMetadata(int key) throws Exception {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // In the canonical 44-byte WAV header, the data size sits at offset 40 and the byte
            // rate at offset 28, so size times 1000 over rate gives milliseconds: 88200 bytes at
            // 44100 bytes a second give 2000. Multiplying by 1000L keeps the product in long
            // arithmetic.
            return String.valueOf(wav.getInt(40) * 1000L / wav.getInt(28));
        }
    }

    /**
     * The device's audio output plays the samples at their rate, by the clock the test runs.
     */
    @Implements(AudioTrack.class)
    public static class TimedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        /**
         * Time spent playing, on the uptime clock the test advances.
         */
        private long playedMs;
        /**
         * Uptime of the previous query; -1 before the first one.
         */
        private long lastAsked = -1;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            // The time since the previous query counts only while the track plays, and the first
            // query only starts the clock.
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && lastAsked >= 0) {
                playedMs += now - lastAsked;
            }
            lastAsked = now;
            // The head never runs ahead of what was written, which is the parent's count, nor
            // ahead of the time played: 500 ms at 44100 Hz allows 22050 frames.
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            // A flush empties the track, so played time starts over; lastAsked is kept.
            playedMs = 0;
        }
    }

    /**
     * The device's surface views hand out their surface.
     */
    @Implements(SurfaceView.class)
    public static class DeviceSurfaceView extends ShadowSurfaceView {
        /**
         * Each shadowed view has one holder, which returns the same Surface on every call and an
         * empty frame.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Rect getSurfaceFrame() {
                return new Rect();
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private static void addDecoder(String name, String mimeType) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        // The codec advertises only the given MIME type, and video decoders also get the flexible
        // YUV 4:2:0 colour format.
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (mimeType.startsWith("video/")) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        // Input and output buffers of 65536 bytes, and the decoder copies each input buffer to its
        // output unchanged.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    private void start() {
        Context context = RuntimeEnvironment.getApplication();
        // Decoders are registered before the app starts and before any playback.
        addDecoder("test.avc", MediaFormat.MIMETYPE_VIDEO_AVC);
        addDecoder("test.aac", MediaFormat.MIMETYPE_AUDIO_AAC);
        SessionHost.install(context);
        page = app.pageMessages();
        app.start();
        // The signed-in client is kept for item lookups and stream URLs.
        client = server.signIn(app);
        waitFor(() -> MediaControllerCompat.getMediaController(app.activity) != null);
        bridge = app.bridge("MediaPlayerBridge");
    }

    private BaseItemDto item(String id) {
        Await<BaseItemDto> item = new Await<>();
        // Await blocks until the client's callback delivers the item.
        client.getItem(client.getUserId(), id, item);
        return item.get();
    }

    private String url(String path, String token) {
        HashMap<String, String> query = new HashMap<>();
        query.put("static", "true");
        // The token passed in becomes api_key, so a test can give a wrong one to get a refused
        // stream.
        query.put("api_key", token);
        query.put("PlaySessionId", "session1");
        return client.getUrl(path, query);
    }

    private void playVideo(String id, int audioIndex, int subtitleIndex) {
        playVideo(id, url("Videos/" + id + "/stream.mp4", ServerRule.TOKEN), audioIndex, subtitleIndex);
    }

    private void playVideo(String id, String url, int audioIndex, int subtitleIndex) {
        BaseItemDto movie = item(id);
        Gson gson = new Gson();
        // The item and its first media source go to the bridge as JSON. The audio and subtitle
        // indexes are the server's stream indexes, with -1 for none.
        bridge.playVideo(url, true, id, gson.toJson(movie), gson.toJson(movie.getMediaSources().get(0)), false, 0, 0, audioIndex, subtitleIndex, null);
    }

    /**
     * The items as the page hands them over: each with its stream URL and playlist item id.
     */
    private String songs(String... ids) {
        JsonArray items = new JsonArray();
        for (String id : ids) {
            JsonObject song = new Gson().toJsonTree(item(id)).getAsJsonObject();
            // source is the stream URL the player loads, and PlaylistItemId, p- plus the item id,
            // is what the page scripts list.
            song.addProperty("source", url("Audio/" + id + "/stream.wav", ServerRule.TOKEN));
            song.addProperty("PlaylistItemId", "p-" + id);
            items.add(song);
        }
        return items.toString();
    }

    private void playSongs(String... ids) {
        playSongs(0, true, ids);
    }

    private void playSongs(int startIndex, boolean fullscreen, String... ids) {
        // The first song's media source is sent for the whole list. startIndex picks the song to
        // begin with, and fullscreen false plays the list in the background.
        bridge.playAudioVlc(true, songs(ids), new Gson().toJson(item(ids[0]).getMediaSources().get(0)), startIndex, 0, false, fullscreen, 0);
    }

    /**
     * Waits for the page to get a script that starts so, after the ones already expected.
     */
    private void expect(String js) throws Exception {
        app.await(js, () -> {
            for (int i = seen; i < page.size(); i++) {
                // Matching by prefix lets a test fix only the start of a script, such as a
                // time-pos whose value begins with 1. Only scripts after seen are searched, and
                // seen moves past the match, so the next expect needs a later script.
                if (page.get(i).startsWith(js)) {
                    seen = i + 1;
                    return true;
                }
            }
            return false;
        });
    }

    private void command(String name, String arg, String expected) throws Exception {
        // Commands are addressed to exoaudioplayer, the audio player's name on the bridge.
        bridge.sendLocalPlaybackCommand("exoaudioplayer", name, arg);
        expect(expected);
    }

    private ExoPlayer player() {
        MediaService service = AppRule.boundService(MediaService.class);
        // The field names mPlaybackManager and player must match the service and playback classes,
        // or the reflection lookup throws.
        PlaybackManager playback = ReflectionHelpers.getField(service, "mPlaybackManager");
        return ReflectionHelpers.getField(playback.getPlayback(), "player");
    }

    /**
     * The track of the type the player plays, or null.
     */
    private Format selected(int trackType) {
        for (Tracks.Group group : player().getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                // Returns the first selected track of that type, group by group.
                if (group.getType() == trackType && group.isTrackSelected(i)) {
                    return group.getTrackFormat(i);
                }
            }
        }
        return null;
    }

    private String audioLanguage() {
        Format audio = selected(C.TRACK_TYPE_AUDIO);
        return audio == null ? null : audio.language;
    }

    private FrameLayout videoFrame() {
        return app.activity.findViewById(R.id.video_layout);
    }

    @Test
    public void videoPlaysOnTheActivitysSurfaceWithTheChosenTracks() throws Exception {
        start();
        playVideo("movie2", 2, 3);
        // movie2's duration of 2000 is reported before the file-start event.
        expect("VlcVideoPlayer.onPropertyChange('duration', 2000);");
        expect("VlcVideoPlayer.onEvent('start-file');");

        AspectRatioFrameLayout surfaceFrame = (AspectRatioFrameLayout) videoFrame().getChildAt(0);
        SurfaceView surface = (SurfaceView) surfaceFrame.getChildAt(0);
        // The player draws on the activity's surface: VideoManager's static holder is that surface
        // view's holder, and the subtitle view sits second in the frame.
        assertSame(surface.getHolder(), VideoManager.mSurfaceHolder);
        assertSame(VideoManager.mSubtitleView, videoFrame().getChildAt(1));
        // The screen is kept on while the video plays and is released after the end.
        assertTrue(surface.getKeepScreenOn());
        // The server's stream 2 is the second audio track, stream 3 the embedded subtitles.
        app.await("the tracks", () -> "fr".equals(audioLanguage()) && selected(C.TRACK_TYPE_TEXT) != null);

        // A time-pos starting with 1 is reported before the end.
        expect("VlcVideoPlayer.onPropertyChange('time-pos', 1");
        expect("VlcVideoPlayer.onEvent('ended');");
        assertFalse(surface.getKeepScreenOn());
    }

    @Test
    public void audioListPlaysInOrder() throws Exception {
        start();
        playSongs("song11", "song12", "song13");
        // The list is reported with its playlist item ids and start position 0, and then each move
        // to the next song.
        expect("VlcAudioPlayer.onPlaylistChanged([\"p-song11\",\"p-song12\",\"p-song13\"],0)");
        expect("VlcAudioPlayer.onPropertyChange('playlist-pos', 1);");
        expect("VlcAudioPlayer.onPropertyChange('playlist-pos', 2);");
        expect("VlcAudioPlayer.onEvent('ended');");
        // Each song sent one Start report, in the order it played.
        assertEquals(Arrays.asList("song11", "song12", "song13"), reported("Start"));
    }

    private List<String> reported(String kind) {
        List<String> items = new ArrayList<>();
        for (MediaServer.PlaybackReport report : server.server.getPlaybackReports()) {
            if (report.kind.equals(kind)) {
                items.add(report.body.get("ItemId").getAsString());
            }
        }
        return items;
    }

    @Test
    public void listStartedInTheMiddleReportsOnlyWhatItPlays() throws Exception {
        start();
        playSongs(2, true, "song11", "song12", "song13");
        expect("VlcAudioPlayer.onEvent('ended');");
        // Starting at index 2, the player never reports position 0.
        assertFalse(page.contains("VlcAudioPlayer.onPropertyChange('playlist-pos', 0);"));
        // The report goes out on its own thread, after the page hears the end.
        app.await("the stop report", () -> !reported("Stopped").isEmpty());
        // Only song13, the one that played, gets a Stopped report.
        assertEquals(Collections.singletonList("song13"), reported("Stopped"));
    }

    @Test
    public void appPauseAndResumeReachThePlayer() throws Exception {
        start();
        playVideo("movie1", -1, -1);
        expect("VlcVideoPlayer.onEvent('start-file');");
        // The video pauses with the app, and the page that shows again is told what plays.
        app.controller.pause();
        expect("VlcVideoPlayer.onPropertyChange('pause', true);");
        app.controller.resume();
        // On resume the page is sent the playlist and the position again.
        expect("VlcVideoPlayer.onPlaylistChanged([");
        expect("VlcVideoPlayer.onPropertyChange('playlist-pos', 0);");

        // A list played in the background (fullscreen false: a theme song) ends with the app.
        playSongs(0, false, "song11");
        // The background list starts playing, and the app's pause then shuts it down.
        expect("VlcAudioPlayer.onPropertyChange('pause', false);");
        app.controller.pause();
        expect("VlcAudioPlayer.onEvent('shutdown');");
    }

    @Test
    public void transportFromThePage() throws Exception {
        start();
        playSongs("song11", "song12", "song13");
        expect("VlcAudioPlayer.onPropertyChange('pause', false);");
        // Each command is answered by the matching property change.
        command("pause", null, "VlcAudioPlayer.onPropertyChange('pause', true);");
        command("unpause", null, "VlcAudioPlayer.onPropertyChange('pause', false);");
        command("playpause", null, "VlcAudioPlayer.onPropertyChange('pause', true);");
        command("nexttrack", null, "VlcAudioPlayer.onPropertyChange('playlist-pos', 1);");
        command("prevtrack", null, "VlcAudioPlayer.onPropertyChange('playlist-pos', 0);");
        command("playatindex", "2", "VlcAudioPlayer.onPropertyChange('playlist-pos', 2);");
        command("setposition", "600", "VlcAudioPlayer.onPropertyChange('time-pos', 600);");
        // seekRelative moves from the 600 set just before: 600 − 200 = 400.
        bridge.seekRelative(-200);
        expect("VlcAudioPlayer.onPropertyChange('time-pos', 400);");
        // stop with false ends the item, and destroyVlc then shuts the player down.
        command("stop", "false", "VlcAudioPlayer.onEvent('ended');");
        bridge.destroyVlc("exoaudioplayer");
        expect("VlcAudioPlayer.onEvent('shutdown');");
    }

    @Test
    public void volumeMuteAspectRatioAndBrightnessKeptForTheNextVideo() throws Exception {
        start();
        AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        playVideo("movie1", -1, -1);
        expect("VlcVideoPlayer.onEvent('start-file');");

        bridge.sendLocalPlaybackCommand("exovideoplayer", "setvolume", "50");
        // setvolume 50 sets half the maximum by integer division: with a maximum of 15 that is 7,
        // and volumeUp adds one step to reach 8.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bridge.volumeUp();
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        bridge.sendLocalPlaybackCommand("exovideoplayer", "setmute", "true");
        // Muting sets the stream volume to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        AspectRatioFrameLayout surfaceFrame = (AspectRatioFrameLayout) videoFrame().getChildAt(0);
        bridge.sendLocalPlaybackCommand("exovideoplayer", "setaspectratio", "fill");
        app.lastJs();
        // fill maps to RESIZE_MODE_FILL, and cover to RESIZE_MODE_ZOOM.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, surfaceFrame.getResizeMode());
        bridge.sendLocalPlaybackCommand("exovideoplayer", "setaspectratio", "cover");
        app.lastJs();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, surfaceFrame.getResizeMode());

        bridge.sendLocalPlaybackCommand("exovideoplayer", "setbrightness", "30");
        expect("VlcVideoPlayer.notifyBrightnessChange(30, true);");
        // Brightness 30 becomes a window brightness of 0.3, the percentage over 100.
        assertEquals(0.3f, app.activity.getWindow().getAttributes().screenBrightness, 0.001);
        bridge.stop("exovideoplayer", true);
        expect("VlcVideoPlayer.onEvent('shutdown');");
        // Stopping the video puts brightness back to -1, the window's "no override" value.
        assertEquals(-1f, app.activity.getWindow().getAttributes().screenBrightness, 0.001);

        playVideo("movie1", -1, -1);
        expect("VlcVideoPlayer.onEvent('start-file');");
        // The next video applies the kept brightness again, while the resize mode is back to fit.
        assertEquals(0.3f, app.activity.getWindow().getAttributes().screenBrightness, 0.001);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((AspectRatioFrameLayout) videoFrame().getChildAt(0)).getResizeMode());
    }

    @Test
    public void audioAndSubtitleTracksByTheServersStreamIndex() throws Exception {
        start();
        playVideo("movie2", 1, -1);
        expect("VlcVideoPlayer.onEvent('start-file');");
        // Subtitle index -1 leaves no text track selected, and audio stream 1 is English.
        app.await("English audio, no subtitles", () -> "en".equals(audioLanguage()) && selected(C.TRACK_TYPE_TEXT) == null);
        // Tracks switch while the video plays: stream 2 is French, stream 3 the embedded
        // subtitles, and -1 turns subtitles off.
        bridge.setAudioStreamIndex(2);
        app.await("French audio", () -> "fr".equals(audioLanguage()));
        bridge.setSubtitleStreamIndex(3);
        app.await("embedded subtitles", () -> selected(C.TRACK_TYPE_TEXT) != null);
        bridge.setSubtitleStreamIndex(-1);
        app.await("subtitles off", () -> selected(C.TRACK_TYPE_TEXT) == null);

        // movie1's stream 1 is a subtitle file beside the video.
        playVideo("movie1", -1, -1);
        expect("VlcVideoPlayer.onEvent('start-file');");
        // The delivery URL of stream 1, used to recognise both the external track and its request.
        String deliveryUrl = item("movie1").getMediaSources().get(0).getMediaStreams().get(1).getDeliveryUrl();
        app.await("subtitles off", () -> selected(C.TRACK_TYPE_TEXT) == null);
        bridge.setSubtitleStreamIndex(1);
        // An external subtitle track's format id ends with the file's URL.
        app.await("the external subtitles", () -> selected(C.TRACK_TYPE_TEXT) != null && selected(C.TRACK_TYPE_TEXT).id.endsWith(deliveryUrl));
        // The server logs each request as GET plus the path, so the server's base URL is cut off
        // the delivery URL.
        app.await("the subtitle file", () -> server.server.getRequests().contains("GET " + deliveryUrl.substring(server.server.getUrl().length())));
    }

    @Test
    public void playlistEditsRepeatShuffleAndRate() throws Exception {
        start();
        playSongs("song11", "song12");
        expect("VlcAudioPlayer.onPropertyChange('pause', false);");
        // The playlist is paused first, so the edits happen while the position stays on song11.
        command("pause", null, "VlcAudioPlayer.onPropertyChange('pause', true);");

        bridge.queueItems(songs("song13"), true);
        // queueItems with true places the new song right after the current one at index 0, and
        // false appends it at the end.
        expect("VlcAudioPlayer.onPlaylistChanged([\"p-song11\",\"p-song13\",\"p-song12\"],0)");
        bridge.queueItems(songs("song21"), false);
        expect("VlcAudioPlayer.onPlaylistChanged([\"p-song11\",\"p-song13\",\"p-song12\",\"p-song21\"],0)");
        // Moving index 3 to 1 gives song11, song21, song13, song12, so removing index 2 then takes
        // out song13.
        bridge.movePlaylistItem(3, 1);
        // The move event names the item and its new index, given as a string.
        expect("VlcAudioPlayer.onPlaylistItemMoved('p-song21','1')");
        bridge.removePlaylistItem(2);
        expect("VlcAudioPlayer.onPlaylistItemRemoved('p-song13')");

        command("setRepeatMode", "RepeatAll", "VlcAudioPlayer.onPropertyChange('repeat-mode', 'RepeatAll');");
        command("setShuffle", "true", "VlcAudioPlayer.onPropertyChange('shuffle', true);");
        // Repeat, shuffle and rate each come back as a property change, the rate as the number
        // given.
        command("setPlaybackRate", "1.5", "VlcAudioPlayer.onPropertyChange('speed', 1.5);");
    }

    @Test
    public void streamedSongIsKeptAsADownload() throws Exception {
        start();
        // Stream-and-save is off until the server id is listed in the saveStreamServers setting
        // and free space is registered for the Downloads folder: 100 blocks, 50 free, 50
        // available.
        assertFalse(bridge.streamAndSaveEnabled(server.server.getServerId()));
        new AppSettings(app.activity).set("saveStreamServers", server.server.getServerId());
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 100, 50, 50);
        assertTrue(bridge.streamAndSaveEnabled(server.server.getServerId()));

        playSongs("song11");
        AndroidLocalDatabase downloads = new AndroidLocalDatabase(app.activity, AppLogger.getLogger(app.activity));
        // A one-element array, so the lambda can hand out the path it found.
        String[] path = new String[1];
        // The database lookup runs off the main thread through the rule, and the wait ends once a
        // path has been stored.
        app.await("the download", () -> (path[0] = AppRule.offMainThread(() -> downloads.getLocalPathForLibraryItem(server.server.getServerId(), "song11"))) != null);
        // The saved file matches the stub server's song byte for byte, and the first sync job item
        // names song11.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/library/media/song11.wav").toPath()), Files.readAllBytes(new File(path[0]).toPath()));
        assertEquals("song11", server.server.getSyncJobItems().get(0).get("ItemId").getAsString());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void videoSwitchesTheDisplayToItsRateAndBack() throws Exception {
        // Three modes: 1920×1080 at 60 Hz and at 50 Hz, and 3840×2160 at 50 Hz.
        ShadowDisplayManager.setSupportedModes(android.view.Display.DEFAULT_DISPLAY,
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1920).setHeight(1080).setRefreshRate(60).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(1920).setHeight(1080).setRefreshRate(50).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(3).setWidth(3840).setHeight(2160).setRefreshRate(50).build());
        start();
        // Switching is turned on after start and before the video plays.
        new AppSettings(app.activity).setRefreshRateSwitchingEnabled(true);
        playVideo("movie1", -1, -1);
        expect("VlcVideoPlayer.onEvent('start-file');");
        // 25 frames a second are shown best at 50 Hz, at no more than the current width.
        assertEquals(2, app.activity.getWindow().getAttributes().preferredDisplayModeId);
        // A rotation keeps the display's mode: the video goes on playing, not started again.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        expect("VlcVideoPlayer.onEvent('ended');");
        assertEquals(1, Collections.frequency(page, "VlcVideoPlayer.onEvent('start-file');"));
        // After the end, the window's preferred mode goes back to 0, which means no preference.
        assertEquals(0, app.activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void finishedActivityHearsNoMoreVideoBroadcasts() throws Exception {
        start();
        playVideo("movie1", -1, -1);
        expect("VlcVideoPlayer.onEvent('start-file');");
        AspectRatioFrameLayout surfaceFrame = (AspectRatioFrameLayout) videoFrame().getChildAt(0);
        // The frame's ratio as the video set it, read by reflection before the activity goes away.
        float ratio = ReflectionHelpers.getField(surfaceFrame, "videoAspectRatio");
        app.controller.pause().stop().destroy();
        app.controller = null;

        // Sent after the activity is destroyed; the main looper is idled, so the broadcast would
        // be delivered if any receiver were still registered.
        LocalBroadcastManager.getInstance(app.app()).sendBroadcast(new Intent("videoAspectChanged").putExtra("aspectRatio", 2.5f));
        shadowOf(Looper.getMainLooper()).idle();
        // The ratio is unchanged, so nothing from the destroyed activity handled the broadcast.
        assertEquals(ratio, (float) ReflectionHelpers.getField(surfaceFrame, "videoAspectRatio"), 0);
    }

    @Test
    public void refusedStreamEndsInTheErrorEvent() throws Exception {
        start();
        // The same stream URL but with a wrong token, which the server refuses.
        playVideo("movie1", url("Videos/movie1/stream.mp4", "wrong-token"), -1, -1);
        expect("VlcVideoPlayer.onEvent('error');");
        // No video track was chosen, and the activity stays open.
        assertNull(selected(C.TRACK_TYPE_VIDEO));
        assertFalse(app.activity.isFinishing());
    }
}
