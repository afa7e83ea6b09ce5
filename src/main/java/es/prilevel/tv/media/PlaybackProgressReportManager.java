/*
 * Turns player state into progress, start and stop reports and sends each one through the
 * ApiClient for the server named in the item's media id. Each public report first checks the
 * shouldReportPlayback switch and drops media sources that have a video stream. It then takes the
 * server and item ids from the media id and a play session id from metadata or the media URI; if
 * either is missing, the report is skipped without error. Positions in milliseconds become ticks
 * by multiplying by 10000.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.session.PlaybackProgressInfo;
import es.prilevel.tv.model.session.PlaybackStopInfo;
import es.prilevel.tv.model.session.ProgressEvent;
import es.prilevel.tv.model.session.RepeatMode;

import java.util.ArrayList;
import java.util.List;

public class PlaybackProgressReportManager {
    private final ConnectionManager connectionManager;
    /**
     * Starts true; setShouldReportPlayback can mute all three report kinds, and the flag is
     * checked before any other work.
     */
    private boolean shouldReportPlayback = true;

    /**
     * The application context must be MainApp, or the cast throws; the ConnectionManager is
     * fetched once here.
     */
    public PlaybackProgressReportManager(Context context) {
        MainApp app = (MainApp)context.getApplicationContext();
        connectionManager = app.getConnectionManager();
    }

    /**
     * Looks up the client by server id, the first segment of the media id, and returns null when
     * the id can't be split, which callers treat as nothing to report.
     */
    private ApiClient getApiClient(MediaMetadataCompat item) {
        Pair<String, String> serverAndItemId = getServerAndItemId(item);
        if (serverAndItemId == null)
        {
            return null;
        }

        return connectionManager.getApiClient(serverAndItemId.first);
    }

    /**
     * Builds NowPlayingQueue entries numbered by position, so the third item gets "playlistItem2".
     * Each item must carry a media id with at least two segments, because the pair is used without
     * a null check.
     */
    private List<PlaybackProgressInfo.QueueItem> getPlayQueue(List<MediaMetadataCompat> playQueue) {
        List<PlaybackProgressInfo.QueueItem> result = new ArrayList<>();

        for (MediaMetadataCompat item : playQueue)
        {
            PlaybackProgressInfo.QueueItem qItem = new PlaybackProgressInfo.QueueItem();

            Pair<String, String> serverIdItemTuple = getServerAndItemId(item);
            qItem.Id = serverIdItemTuple.second;

            qItem.PlaylistItemId = String.format("playlistItem%d", result.size());

            result.add(qItem);
        }

        return result;
    }

    /**
     * Prefers a PlaySessionId stored in the metadata, as QueueManager sets for local files, then
     * falls back to the URI's PlaySessionId query parameter, and returns null when neither is
     * present.
     */
    private String getPlaySessionId(MediaMetadataCompat item) {
        String cachedId = item.getString("PlaySessionId");
        if (!TextUtils.isEmpty(cachedId)) {
            return cachedId;
        }

        Uri mediaUri = item.getDescription().getMediaUri();
        if (mediaUri == null)
        {
            return null;
        }

        return mediaUri.getQueryParameter("PlaySessionId");
    }
    
    /**
     * Fills the fields that progress and start reports share. MediaSourceId falls back to the item
     * id when there is no source, and RepeatMode stays RepeatNone unless the caller overrides it.
     * For example, 1500 ms becomes 15,000,000 ticks.
     */
    private PlaybackProgressInfo getProgressInfo(MediaMetadataCompat item, int playlistLength, int playlistIndex, long position, final MediaSourceInfo mediaSource) {
        Pair<String, String> serverIdItemTuple = getServerAndItemId(item);
        if (serverIdItemTuple == null)
        {
            return null;
        }

        String playSessionId = getPlaySessionId(item);

        if (playSessionId == null) {
            return null;
        }

        final PlaybackProgressInfo playbackProgressInfo = new PlaybackProgressInfo();
        playbackProgressInfo.ItemId = serverIdItemTuple.second;
        playbackProgressInfo.PlaySessionId = playSessionId;
        playbackProgressInfo.CanSeek = true;
        playbackProgressInfo.MediaSourceId = mediaSource != null ? mediaSource.getId() : playbackProgressInfo.ItemId;
        playbackProgressInfo.PlaylistIndex = playlistIndex;
        playbackProgressInfo.PlaylistLength = playlistLength;
        playbackProgressInfo.IsMuted = false;
        playbackProgressInfo.RepeatMode = RepeatMode.RepeatNone;
        playbackProgressInfo.PositionTicks = position * 10000;
        return playbackProgressInfo;
    }

    /**
     * Folds group repeat into RepeatAll; any other value, including none, gives RepeatNone.
     */
    private RepeatMode getRepeatMode(int repeatMode) {
        switch (repeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                return RepeatMode.RepeatAll;
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                return RepeatMode.RepeatOne;
            default:
                return RepeatMode.RepeatNone;
        }
    }

    /**
     * Returns the first and last "/" segments, so "s1/Music/42" gives ("s1", "42"). A null item or
     * description, an empty id, or a single-segment id gives null.
     */
    private Pair<String, String> getServerAndItemId(MediaMetadataCompat item) {
        if (item == null || item.getDescription() == null) {
            return null;
        }

        String mediaId = item.getDescription().getMediaId();
        if (TextUtils.isEmpty(mediaId)) {
            return null;
        }

        String[] pathParts = mediaId.split("/");
        if (pathParts.length < 2) {
            return null;
        }

        return new Pair<>(pathParts[0], pathParts[pathParts.length - 1]);
    }

    /**
     * Reports with isTimerTick false, so a paused state does not suppress the report.
     */
    public void reportPlaybackProgress(ProgressEvent event, MediaMetadataCompat metadata, int playlistLength, int playlistIndex, long position, boolean isPaused, int currentVolume, float playbackRate, int repeatMode, boolean shuffleOn, MediaSourceInfo mediaSource) {
        reportPlaybackProgress(event, metadata, playlistLength, playlistIndex, position, isPaused, false, currentVolume, playbackRate, repeatMode, shuffleOn, mediaSource);
    }

    public void reportPlaybackProgress(ProgressEvent event, MediaMetadataCompat metadata, int playlistLength, int playlistIndex, long position, boolean isPaused, boolean isTimerTick, int currentVolume, float playbackRate, int repeatMode, boolean shuffleOn, MediaSourceInfo mediaSource) {
        if (!shouldReportPlayback) {
            return;
        }
        // Timer-driven reports are dropped while paused, but event-driven calls still go out.
        if (isTimerTick && isPaused)
        {
            return;
        }

        // sources with a video stream are not reported
        if (mediaSource != null && mediaSource.getVideoStream() != null) {
            return;
        }

        // The info and the client both come from the same media id, so if either is null the item
        // is not reported.
        final PlaybackProgressInfo playbackProgressInfo = getProgressInfo(metadata, playlistLength, playlistIndex, position, mediaSource);
        ApiClient apiClient = getApiClient(metadata);
        if (playbackProgressInfo == null || apiClient == null)
        {
            return;
        }

        playbackProgressInfo.EventName = event;
        playbackProgressInfo.IsPaused = isPaused;
        playbackProgressInfo.VolumeLevel = currentVolume;
        playbackProgressInfo.PlaybackRate = playbackRate;
        // Only progress reports carry the real repeat mode, shuffle, volume and rate on top of the
        // shared fields.
        playbackProgressInfo.RepeatMode = getRepeatMode(repeatMode);
        playbackProgressInfo.Shuffle = shuffleOn;

        apiClient.reportPlaybackProgress(playbackProgressInfo);
    }

    /**
     * When sendQueue is set, playQueue must be non-null and is attached in full.
     */
    public void reportPlaybackStart(MediaMetadataCompat item, int playlistLength, int playlistIndex, long position, MediaSourceInfo mediaSource, List<MediaMetadataCompat> playQueue, boolean sendQueue) {
        if (!shouldReportPlayback) {
            return;
        }

        // sources with a video stream are not reported
        if (mediaSource != null && mediaSource.getVideoStream() != null) {
            return;
        }

        final PlaybackProgressInfo playbackProgressInfo = getProgressInfo(item, playlistLength, playlistIndex, position, mediaSource);

        ApiClient apiClient = getApiClient(item);
        if (playbackProgressInfo == null || apiClient == null)
        {
            return;
        }

        if (sendQueue)
        {
            playbackProgressInfo.NowPlayingQueue = getPlayQueue(playQueue).toArray(new PlaybackProgressInfo.QueueItem[0]);
        }

        apiClient.reportPlaybackStart(playbackProgressInfo);
    }

    public void reportPlaybackStop(MediaMetadataCompat item, int playlistLength, int playlistIndex, long position, MediaSourceInfo mediaSource, List<MediaMetadataCompat> playQueue, boolean sendQueue) {
        if (!shouldReportPlayback) {
            return;
        }

        // sources with a video stream are not reported
        if (mediaSource != null && mediaSource.getVideoStream() != null) {
            return;
        }

        // Stop reports use PlaybackStopInfo instead of getProgressInfo, so the id and session
        // checks are repeated here with the same rule that null means skip.
        Pair<String, String> serverIdItemTuple = getServerAndItemId(item);
        ApiClient apiClient = getApiClient(item);

        if (serverIdItemTuple == null || apiClient == null)
        {
            return;
        }

        String playSessionId = getPlaySessionId(item);

        if (playSessionId == null) {
            return;
        }

        final PlaybackStopInfo playbackStoppedInfo = new PlaybackStopInfo();
        playbackStoppedInfo.PlaylistIndex = playlistIndex;
        playbackStoppedInfo.PlaylistLength = playlistLength;
        playbackStoppedInfo.ItemId = serverIdItemTuple.second;
        // Uses the same conversion as progress reports, so 2000 ms becomes 20,000,000 ticks.
        playbackStoppedInfo.PositionTicks = position * 10000;
        playbackStoppedInfo.MediaSourceId = mediaSource != null ? mediaSource.getId() : playbackStoppedInfo.ItemId;
        playbackStoppedInfo.PlaySessionId = playSessionId;

        if (sendQueue)
        {
            playbackStoppedInfo.NowPlayingQueue = getPlayQueue(playQueue).toArray(new PlaybackProgressInfo.QueueItem[0]);
        }

        apiClient.reportPlaybackStop(playbackStoppedInfo);
    }

    public void setShouldReportPlayback(boolean shouldReportPlayback) {
        this.shouldReportPlayback = shouldReportPlayback;
    }
}
