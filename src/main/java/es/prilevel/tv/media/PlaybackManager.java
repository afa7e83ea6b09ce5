/*
 * Routes media-session commands, voice searches and app requests to whichever player is active,
 * and publishes the resulting playback state back to the session. Commands such as play, pause and
 * seek are forwarded to mPlayback, which setPlayback switches between the local player and a
 * forwarding remote player. Starting playback from a media id or a search is a chain of server
 * callbacks: look up the item, detect the bitrate, fetch related items, build metadata with stream
 * urls, then call play. Players report back through the Playback.Callback methods, which update
 * the queue manager and call updatePlaybackState. updatePlaybackState builds each session state
 * from mPlayback, the current queue item and the shared shuffle, repeat and favorite state.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.Surface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.util.CollectionUtils;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.R;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.model.apiclient.ConnectionMode;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.dto.NameIdPair;
import es.prilevel.tv.model.dto.UserItemDataDto;
import es.prilevel.tv.model.extensions.StringHelper;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.data.database.AndroidLocalDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Playback.Callback is set on one player at a time (see setPlayback), so only the active player's
 * status and metadata reach this manager.
 */
public class PlaybackManager implements Playback.Callback {

    /**
     * Action name for the favorite button that setCustomAction adds and onCustomAction handles;
     * the same constant must appear in both places for the button to work.
     */
    private static final String CUSTOM_ACTION_FAVORITE = "es.prilevel.tv.FAVORITE";
    /**
     * Broadcast sent locally after the server confirms a favorite change, so screens showing the
     * heart icon can refresh.
     */
    public static final String ACTION_FAVORITES_CHANGED = "es.prilevel.tv.ACTION_FAVORITES_CHANGED";

    /**
     * Implemented by the hosting service; the manager calls it to start, stop and publish state,
     * and uses its context for settings and broadcasts.
     */
    public interface PlaybackServiceCallback {
        void onPlaybackStart();

        void onNotificationRequired();

        void onPlaybackStop();

        void onPlaybackStateUpdated(PlaybackStateCompat newState);

        Context getApplicationContext();

        void onShuffleModeChanged(boolean isShuffle);
    }

    private final PlaybackServiceCallback mServiceCallback;
    /**
     * The active player; all forwarded commands go here. It always holds either localPlayback or
     * remotePlayback, and only setPlayback reassigns it.
     */
    private Playback mPlayback;
    /**
     * Built once in the constructor and reused for every remote device; setPlayback picks the
     * device with setPlayback(deviceId).
     */
    private final ForwardingRemotePlayback remotePlayback;
    /**
     * The player passed to the constructor, kept so setPlayback can switch back to it after remote
     * playback.
     */
    private final Playback localPlayback;
    private final QueueManager mQueueManager;
    private final ConnectionManager connectionManager;
    private final Resources mResources;
    private final IJsonSerializer jsonSerializer;
    private final ILogger logger;
    private final AndroidLocalDatabase localDatabase;
    private final MediaService.UIMessenger messenger;
    private final MediaSource mediaSource;
    /**
     * Drives both the repeat cycling in handleSetRepeatModeAction and the repeat icon in
     * setCustomAction.
     */
    private int currentRepeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;
    private final MediaSessionCallback mMediaSessionCallback;
    /**
     * Updated only by the player's onShuffleModeChanged callback, not when shuffle is requested,
     * so icons follow the player's actual mode.
     */
    private boolean currentShuffleModeEnabled;
    /**
     * Last state passed to updatePlaybackState; starts at -1 so the first real state always
     * differs and gets logged. Callbacks that only change icons re-publish this value.
     */
    private int lastState = -1;

    /**
     * Takes the given playback as the local player and registers this manager as its callback
     * before anything else can report to it.
     */
    public PlaybackManager(MediaService serviceCallback, Resources resources, QueueManager queueManager, MediaSource mediaSource, Playback playback, MediaService.UIMessenger messenger, ILogger logger) {
        this.mServiceCallback = serviceCallback;
        this.mResources = resources;
        this.mQueueManager = queueManager;
        this.mediaSource = mediaSource;
        this.logger = logger;
        this.messenger = messenger;
        this.mMediaSessionCallback = new MediaSessionCallback(logger);
        this.mPlayback = playback;
        this.mPlayback.setCallback(this);

        // The application context is cast to MainApp to reach the shared connection manager, so
        // this class only works inside that application.
        connectionManager = ((MainApp) serviceCallback.getApplicationContext()).getConnectionManager();
        localDatabase = new AndroidLocalDatabase(serviceCallback, logger);
        jsonSerializer = new GsonJsonSerializer();

        localPlayback = mPlayback;
        // The remote player shares the connection manager and messenger, which it needs to reach
        // other devices.
        remotePlayback = new ForwardingRemotePlayback(serviceCallback.getApplicationContext(), logger, messenger, connectionManager);
    }

    /**
     * Detaches both players so the one being switched away from can no longer push state or
     * metadata into the session.
     */
    private void clearPlayerCallbacks() {
        remotePlayback.setCallback(null);
        localPlayback.setCallback(null);
    }

    /**
     * Handle a request to stop music
     */
    public void handleStopRequest(Playback player, boolean stopPlaybackOnOtherDevices, boolean destroyPlayer) {
        // A remote player is only told to stop when stopping other devices is requested; a local
        // or non-forwarding player is always stopped. For example, stop(true, true) on the remote
        // player stops it, while stop(false, true) leaves it playing and only runs
        // onPlayerDestroy.
        if (stopPlaybackOnOtherDevices || player != remotePlayback) {
            player.stop(destroyPlayer);
        }

        // Destroying ends the session's playback: the service is told to stop and the state
        // becomes STATE_NONE, whether or not the player itself was stopped above.
        if (destroyPlayer) {
            onPlayerDestroy();
        }
    }

    public void handleStopRequest(boolean stopPlaybackOnOtherDevices, boolean destroyPlayer) {
        handleStopRequest(mPlayback, stopPlaybackOnOtherDevices, destroyPlayer);
    }

    public void movePlaylistItem(int oldIndex, int newIndex) {

        mPlayback.movePlaylistItem(oldIndex, newIndex);
    }

    public void removePlaylistItem(int index) {
        mPlayback.removePlaylistItem(index);
    }

    /**
     * Parses the JSON off the main thread; queueNext inserts after the current track, otherwise
     * the items are appended.
     */
    public void queueItems(final String items, final boolean queueNext) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the manager makes this task and the one in playMediaPlaylist run one
                // at a time, so a queue update can't interleave with a play call on mPlayback.
                synchronized (PlaybackManager.this) {
                    List<MediaMetadataCompat> queue = mQueueManager.buildMetadataFromJson(items);
                    if (queueNext) {
                        mPlayback.queueItemsNext(queue);
                    } else {
                        mPlayback.queueItems(queue);
                    }
                }
            }
        });
    }

    /**
     * Only video is affected: its output is turned off when the app goes to the background, and it
     * is also paused unless it is being shown on a TV. Audio keeps playing.
     */
    public void handleAppPause(boolean isConnectedToTv) {

        if (hasMedia("Video")) {
            setVideoOutputEnabled(false);
            if (!isConnectedToTv) {
                handlePauseRequest();
            }
        }
    }

    public void handlePauseRequest() {
        mPlayback.pause();
    }

    public void displayModeChanged() {
        mPlayback.displayModeChanged();
    }

    public void onConfigurationChanged() {
        mPlayback.onConfigurationChanged();
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    public Playback getPlayback() {
        return mPlayback;
    }

    /**
     * Expects ids like "server/item" or "server/__PLAYLIST__/playlist/item". For
     * "s1/__PLAYLIST__/p7/i42" the server is s1, the item i42, and p7 becomes the item's parent so
     * its siblings come from the playlist.
     */
    public void playFromMediaId(String mediaId, final Bundle extras) {

        // Marks the session as car playback, which turns off event reporting on the player (see
        // setIsCarPlay).
        setIsCarPlay(true);

        // The old playback is stopped without destroying the player before CONNECTING is
        // published, so the session shows progress while the server lookups run.
        mPlayback.stop(false);
        updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING, null);

        final String[] pathParts = mediaId.split("/");

        // An id without a slash has no server part and is rejected with an application error.
        if (pathParts.length > 1) {

            final String serverId = pathParts[0];
            String itemId = pathParts[pathParts.length - 1];

            final ApiClient client = connectionManager.getApiClient(serverId);

            // A server the app is not signed in to can't play anything.
            if (client == null) {
                // The empty message is not null, so updatePlaybackState records it with
                // ERROR_CODE_APP_ERROR and publishes STATE_ERROR.
                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.ERROR_CODE_APP_ERROR, "");
                return;
            }

            AppSettings appSettings = new AppSettings(mServiceCallback.getApplicationContext());
            // The premium status is checked per server; without it playback fails through
            // onLocalPlaybackFailed and the server is not asked for the item.
            if (!appSettings.hasPremiereStatus(client.getServerId())) {

                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }

            client.getItem(client.getUserId(), itemId, new Response<BaseItemDto>() {

                public void onResponse(BaseItemDto item) {

                    // Setting the parent id here is what makes onAfterBitrateDetect load the
                    // playlist's items instead of the item's own folder.
                    if (pathParts.length > 2 && "__PLAYLIST__".equals(pathParts[1])) {
                        item.setParentId(pathParts[2]);
                    }

                    onAfterGetItem(client, item, mediaId, extras);
                }

                @Override
                public void onError(Exception ex) {
                    // Unlike other network failures this does not destroy the player; it only
                    // publishes an error state.
                    updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "Network Error");
                }
            });
        } else {

            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.ERROR_CODE_APP_ERROR, "");
        }

    }

    /**
     * Builds a queue from the given items in order, skipping folders and videos, and starts it at
     * index 0. An empty input or a list with nothing playable ends in STATE_ERROR without touching
     * the player.
     */
    private void playQueueFromStart(final ApiClient apiClient, String artist, List<BaseItemDto> items, boolean shuffle, long bitRate) {

        List<MediaMetadataCompat> playlist = new ArrayList<>();
        int index = 0;
        if (CollectionUtils.isEmpty(items)) {
            logger.Error("playFirstAndQueue called with empty list.", new IllegalArgumentException("libraryItems is null or empty"));
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "No Items Found");
        } else {
            for (BaseItemDto item : items) {
                // Type is compared case-insensitively, so "Video" and "video" are both skipped;
                // every other non-folder item is queued.
                if (!item.getIsFolderItem() && !"video".equalsIgnoreCase(item.getType())) {

                    String url = getStreamUrl(apiClient, item, bitRate);
                    String img = MediaSource.getImageUrl(apiClient, item);
                    // A missing image is replaced by an empty string because buildMetadata is
                    // always given a non-null image value.
                    if (img == null) {
                        img = "";
                    }

                    playlist.add(QueueManager.buildMetadata(item, url, img));
                }
            }

            if (playlist.isEmpty()) {
                logger.Error("playFirstAndQueue called with non-playable item list.", new IllegalArgumentException("libraryItems is null or empty"));
                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, "No Items Found");
            } else {

                // Extras come from the first item of the input list, with no incoming extras, so
                // start position is always 0 here. The shuffle flag is added to the bundle rather
                // than reordering the list.
                Bundle bundle = getPlaybackExtras(items.get(0), null);
                if (shuffle) {
                    bundle.putBoolean("shuffle", true);
                }

                // The service is told playback is starting before play is called, and BUFFERING is
                // published right after, before the player reports its own state.
                mServiceCallback.onPlaybackStart();
                mPlayback.play(playlist, index, bundle);
                updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
            }
        }
    }

    /**
     * Step two of the playFromMediaId chain: the bitrate is measured before any stream url is
     * built, because every url in the queue embeds it.
     */
    private void onAfterGetItem(final ApiClient apiClient, final BaseItemDto originalItem, final String mediaId, final Bundle extras) {

        apiClient.detectBitrate(new Response<Long>() {
                                    public void onResponse(Long bitRate) {

                                        onAfterBitrateDetect(apiClient, originalItem, mediaId, bitRate, extras);
                                    }
                                }
        );
    }

    /**
     * Chooses what to queue around the requested item. Folders and genres (not artists) load all
     * their non-folder audio recursively; artists load their tracks; single items load their
     * siblings and start at the requested one.
     */
    private void onAfterBitrateDetect(final ApiClient apiClient, final BaseItemDto originalItem, final String mediaId, final long bitRate, final Bundle extras) {

        HashMap<String, String> options = new HashMap<>();
        // Asking for disc and track numbers and sorting by them keeps albums in play order, disc 1
        // track 1 first.
        options.put("Fields", "ParentIndexNumber,IndexNumber");
        options.put("SortBy", "ParentIndexNumber,IndexNumber");
        options.put("MediaTypes", "Audio");

        // Shared handler for the folder, genre and artist branches; a media id containing
        // __SHUFFLE__ sets the shuffle flag in the play extras.
        Response<ApiClient.GetItemsResponse> itemsResponse = new Response<ApiClient.GetItemsResponse>() {
            public void onResponse(ApiClient.GetItemsResponse response) {

                String artist = originalItem.getName();
                boolean shuffle = mediaId.contains("__SHUFFLE__");
                playQueueFromStart(apiClient, artist, response.Items, shuffle, bitRate);
            }

            public void onError(Exception ex) {

                onLocalPlaybackFailed("Network Error", ex);
            }
        };

        if ((originalItem.getIsFolderItem() || originalItem.getIsMusicGenre()) && !originalItem.getIsArtist()) {

            // Genres are matched by genre id, every other container by parent id.
            options.put(originalItem.getIsMusicGenre() ? "GenreIds" : "ParentId", originalItem.getId());
            options.put("Recursive", "true");
            options.put("Filters", "IsNotFolder");

            // Playlists drop the sort option so the server returns them in their own saved order.
            if (originalItem.getIsPlaylist()) {
                options.remove("SortBy");
            }

            apiClient.getItems(apiClient.getUserId(), options, itemsResponse);
        } else if (originalItem.getIsArtist()) {

            playArtist(apiClient, originalItem.getId(), false, itemsResponse);
        } else {

            // Single-item branch: the parent id comes from the server or from the playlist segment
            // set in playFromMediaId.
            String parentId = originalItem.getParentId();

            if (parentId != null) {

                options.put("ParentId", parentId);

                // When the item was opened from a playlist, its siblings must keep the playlist
                // order, so the sort is removed just as for a playlist container.
                if (mediaId.contains("__PLAYLIST__")) {
                    options.remove("SortBy");
                }

                apiClient.getItems(apiClient.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {
                    public void onResponse(ApiClient.GetItemsResponse response) {

                        // Queue built from the siblings with the start index pointing at the
                        // requested item. For siblings [a, folder, b, c] and requested item b,
                        // folder is skipped, the queue is [a, b, c] and index is 1.
                        List<MediaMetadataCompat> playlist = new ArrayList<>();

                        int index = 0;

                        for (BaseItemDto item : response.Items) {

                            if (!item.getIsFolderItem() && !"video".equalsIgnoreCase(item.getType())) {
                                // Ids are compared case-insensitively; if the requested item is
                                // not among the siblings, index stays 0.
                                if (item.getId().equalsIgnoreCase(originalItem.getId()))
                                    index = playlist.size();

                                String url = getStreamUrl(apiClient, item, bitRate);
                                String img = MediaSource.getImageUrl(apiClient, item);
                                if (img == null) {
                                    img = "";
                                }

                                playlist.add(QueueManager.buildMetadata(item, url, img));
                            }
                        }

                        // When no sibling is playable, the requested item alone is queued so
                        // playback still starts.
                        if (playlist.isEmpty()) {
                            String url = getStreamUrl(apiClient, originalItem, bitRate);
                            String img = MediaSource.getImageUrl(apiClient, originalItem);
                            if (img == null) {
                                img = "";
                            }

                            playlist.add(QueueManager.buildMetadata(originalItem, url, img));
                            index = 0;
                        }

                        // These extras carry the caller's bundle, so a completion percentage sent
                        // with the request sets the start position.
                        Bundle bundle = getPlaybackExtras(originalItem, extras);

                        mServiceCallback.onPlaybackStart();
                        mPlayback.play(playlist, index, bundle);

                        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
                    }

                    public void onError(Exception ex) {

                        onLocalPlaybackFailed("Network Error", ex);
                    }
                });
            } else {

                // An item that is neither a container nor an artist and has no parent id can't
                // build a queue, so it ends in an application error.
                logger.Error("Failed to play smart playlist. Item %s has no parent ID.", originalItem.getName());

                updatePlaybackState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.ERROR_CODE_APP_ERROR, "Error getting items");
            }
        }

    }

    /**
     * Plays the best search match: a category that matches the requested media focus wins first,
     * then songs, albums, artists and playlists in that order. If everything is empty, playback
     * fails with "No results found".
     */
    private void handleQuery(final ApiClient apiClient, String query, String mediaTitle, String mediaArtist, String mediaAlbum, String mediaGenre, String mediaPlaylist, Bundle extras, final Response<ApiClient.GetItemsResponse> itemsResponse) {

        // The focus string is compared with the media store content types; any other value,
        // including null, leaves every focus flag false.
        String focus = extras.getString(MediaStore.EXTRA_MEDIA_FOCUS);

        final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus);
        final boolean isAlbumFocus = MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus);
        final boolean isItemFocus = MediaStore.Audio.Media.ENTRY_CONTENT_TYPE.equals(focus);
        final boolean isPlaylistFocus = "vnd.android.cursor.item/playlist".equals(focus);

        mediaSource.getAllSearchResults(apiClient, query, mediaTitle, mediaArtist, mediaAlbum, mediaGenre, mediaPlaylist,
                new MediaSource.SearchResultCallback() {
                    @Override
                    void onAllUpdated(List<BaseItemDto> songs, List<BaseItemDto> artists, List<BaseItemDto> albums, List<BaseItemDto> playlists) {

                        if (isItemFocus && !CollectionUtils.isEmpty(songs)) {

                            playItems(apiClient, songs, isArtistFocus);

                        } else if (isAlbumFocus && !CollectionUtils.isEmpty(albums)) {

                            playItemsFromParent(apiClient, albums);

                        } else if (isArtistFocus && !CollectionUtils.isEmpty(artists)) {

                            // Only the first artist found is played, and the two-argument overload
                            // sorts its tracks randomly; the result goes to itemsResponse, which
                            // calls playItems.
                            playArtist(apiClient, artists.get(0).getId(), itemsResponse);

                        } else if (isPlaylistFocus && !CollectionUtils.isEmpty(playlists)) {

                            playItemsFromParent(apiClient, playlists);

                        } else if (!CollectionUtils.isEmpty(songs)) {

                            playItems(apiClient, songs, isArtistFocus);

                        } else if (!CollectionUtils.isEmpty(albums)) {

                            playItemsFromParent(apiClient, albums);

                        } else if (!CollectionUtils.isEmpty(artists)) {

                            playArtist(apiClient, artists.get(0).getId(), itemsResponse);

                        } else if (!CollectionUtils.isEmpty(playlists)) {

                            playItemsFromParent(apiClient, playlists);

                        } else {

                            onLocalPlaybackFailed("No results found");
                        }
                    }

                    @Override
                    void onError(Exception ex) {
                        onLocalPlaybackFailed("Network Error", ex);
                    }
                });
    }

    /**
     * Shortcut that always asks for a random order.
     */
    private void playArtist(ApiClient apiClient, String artistIds, final Response<ApiClient.GetItemsResponse> response) {
        playArtist(apiClient, artistIds, true, response);
    }

    /**
     * Fetches all audio by the given artist ids recursively, either in random order or by disc and
     * track number, and hands the raw response to the caller.
     */
    private void playArtist(ApiClient apiClient, String artistIds, boolean shuffle, final Response<ApiClient.GetItemsResponse> response) {

        HashMap<String, String> options = new HashMap<>();
        options.put("MediaTypes", "Audio");
        options.put("Recursive", "true");

        if (shuffle) {
            options.put("SortBy", "Random");
        } else {
            options.put("SortBy", "ParentIndexNumber,IndexNumber");
        }

        options.put("ArtistIds", artistIds);

        apiClient.getItems(apiClient.getUserId(), options, response);
    }

    /**
     * Plays the given items as a new queue after detecting the bitrate. Null or empty input fails
     * with "No results found" before any server call.
     */
    private void playItems(ApiClient apiClient, List<BaseItemDto> items, boolean isArtistSearch) {

        if (items == null || items.size() == 0) {
            logger.Error("playItems called with empty list.", new IllegalArgumentException("Items is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }

        final BaseItemDto first = items.get(0);

        apiClient.detectBitrate(new Response<Long>() {
            public void onResponse(Long bitRate) {
                // The artist name is only taken for artist searches and only when the first item
                // lists artists; otherwise it stays null.
                String artist = isArtistSearch && !CollectionUtils.isEmpty(first.getArtists()) ? first.getArtists().get(0) : null;
                playQueueFromStart(apiClient, artist, items, false, bitRate);
            }

            @Override
            public void onError(Exception ex) {

                onLocalPlaybackFailed("Network Error", ex);
            }
        });
    }

    /**
     * Plays the contents of the first album or playlist found by treating it like a requested
     * media id, with no extras. Its own media id is then checked for __PLAYLIST__ and __SHUFFLE__
     * in onAfterBitrateDetect.
     */
    private void playItemsFromParent(ApiClient apiClient, List<BaseItemDto> parentItems) {

        if (parentItems == null || parentItems.isEmpty()) {
            logger.Error("playItemsFromParent called with empty list.", new IllegalArgumentException("parentItems is null or empty"));
            onLocalPlaybackFailed("No results found");
            return;
        }

        BaseItemDto parent = parentItems.get(0);
        onAfterGetItem(apiClient, parent, parent.getMediaId(), null);
    }

    /**
     * Called when playback can't be started.
     */
    private void onLocalPlaybackFailed(String message) {
        onLocalPlaybackFailed(message, null);
    }

    /**
     * Called when playback can't be started.
     */
    private void onLocalPlaybackFailed(String message, Exception ex) {

        if (ex != null) {
            logger.ErrorException("Local Playback Failed", ex);
        }

        // The error state is published from inside the destroy callback so it is not overwritten
        // by state the player reports while shutting down.
        mPlayback.destroyPlayer(() -> updatePlaybackState(PlaybackStateCompat.STATE_ERROR, message));
    }


    /**
     * Helper method for calling updatePlaybackState with the default error code
     */
    public void updatePlaybackState(int state, String error) {
        updatePlaybackState(state, PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
    }

    /**
     * Set the latest playback state, adding the specified actions and
     * capabilities, to the MediaSession, so clients know
     * exactly what is allowed.
     */
    public void updatePlaybackState(int state, int err, String errorMessage) {

        // lastState keeps the state that was passed in, before an error message can turn it into
        // STATE_ERROR below.
        if (state != this.lastState) {

            String message = MediaUtils.getPlaybackStateString(state);
            logger.Debug("PlaybackManager state: %s", message);

            lastState = state;
        }

        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        // Position is read from the active player; PLAYBACK_POSITION_UNKNOWN only remains if there
        // is no player.
        if (mPlayback != null) {
            position = mPlayback.getCurrentStreamPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());

        if (errorMessage != null) {
            stateBuilder.setErrorMessage(err, errorMessage);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // The speed is 1 only while playing and 0 otherwise, so session clients don't advance the
        // position during pause or buffering. The elapsed-realtime stamp lets them extrapolate
        // from the given position.
        stateBuilder.setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1 : 0, SystemClock.elapsedRealtime());

        // Queue item and custom buttons are only added for active states; none, stopped and error
        // states carry just actions and position.
        if (state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_STOPPED && state != PlaybackStateCompat.STATE_ERROR) {

            MediaSessionCompat.QueueItem currentMusic = mQueueManager.getCurrentMusic();

            long id;
            if (currentMusic != null) {
                id = currentMusic.getQueueId();
            } else {
                // Queue id 0 is used when no current item is known.
                id = 0;
            }
            stateBuilder.setActiveQueueItemId(id);

            setCustomAction(stateBuilder);
        }

        // noinspection ResourceType
        mServiceCallback.onPlaybackStateUpdated(stateBuilder.build());

        // Only playing, paused and buffering need a visible notification; other states leave it to
        // the service.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED || state == PlaybackStateCompat.STATE_BUFFERING) {
            mServiceCallback.onNotificationRequired();
        }
    }

    /**
     * Builds the session's action flags. Skip, seek, play-pause, play from media id and play from
     * search are always offered. PLAY or PAUSE depends on whether the active player is paused, and
     * speed, repeat, stop and fast-forward/rewind are added last.
     */
    private long getAvailableActions() {
        long actions =
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SEEK_TO |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

        if (mPlayback.isPaused()) {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        } else {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }

        actions |= PlaybackStateCompat.ACTION_FAST_FORWARD |
                PlaybackStateCompat.ACTION_REWIND |
                PlaybackStateCompat.ACTION_SET_REPEAT_MODE |
                PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED |
                PlaybackStateCompat.ACTION_STOP;
        return actions;
    }

    /**
     * Handle a request to play music
     */
    public void playFromExtrasBundle(Bundle extras) {

        setIsCarPlay(false);

        long startPositionMs = extras.getLong("startPositionMs");

        // The queue manager replaces its queue with this single item and returns the metadata the
        // player needs.
        MediaMetadataCompat metadata = mQueueManager.setSingleItemQueue(extras);

        // play the music
        mServiceCallback.onPlaybackStart();
        mPlayback.play(metadata, startPositionMs, extras);
        updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING, null);
    }

    /**
     * Plays a queue given as JSON starting at startIndex; parsing runs on a background thread
     * under the same lock as queueItems.
     */
    public void playMediaPlaylist(final String items, final int startIndex, final Bundle extras) {

        setIsCarPlay(false);

        // The service is told playback starts before the background task runs, so it can prepare
        // while the JSON is parsed.
        mServiceCallback.onPlaybackStart();

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (PlaybackManager.this) {
                    List<MediaMetadataCompat> queue = mQueueManager.buildMetadataFromJson(items);

                    mPlayback.play(queue, startIndex, extras);
                }
            }
        });
    }

    /**
     * Rebuilds and plays a queue from item ids, as used when resuming a saved queue. Without a
     * server id the last used client is taken; with no client at all the call does nothing.
     */
    public void playMediaPlaylist(String serverId, final List<String> items, final int startIndex, final long startPositionMs, final MediaSourceInfo info) {

        final ApiClient client;

        if (serverId != null) {
            client = connectionManager.getApiClient(serverId);
        } else {
            client = connectionManager.getLastUsedApiClient();
        }

        if (client == null) {
            return;
        }

        // The server url is resolved first; if no connection is found only a log line is written
        // and nothing plays.
        client.determineServerUrl(new ApiClient.ConnectionCallback() {

            @Override
            protected void onServerConnectionFailed(ServerInfo server) {

                logger.Info("PlaybackManager.playMediaPlaylist Unable to connect to server.");
            }

            @Override
            protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode mode) {
                onAfterUrlDetermined();
            }

            void onAfterUrlDetermined() {

                HashMap<String, String> options = new HashMap<>();
                // All ids are sent in one request as a comma-separated list.
                options.put("Ids", TextUtils.join(",", items));

                client.detectBitrate(new Response<Long>() {
                    public void onResponse(final Long bitRate) {

                        client.getItems(client.getUserId(), options, new Response<ApiClient.GetItemsResponse>() {
                            public void onResponse(ApiClient.GetItemsResponse response) {

                                if (response == null || response.Items.size() == 0) {
                                    onLocalPlaybackFailed("No Items");
                                    return;
                                }

                                List<MediaMetadataCompat> queue = new ArrayList<>();

                                // Unlike the search paths, every returned item is queued,
                                // including folders and videos, in the order the server returns
                                // them.
                                for (BaseItemDto item : response.Items) {
                                    String url = getStreamUrl(client, item, bitRate);
                                    String img = MediaSource.getImageUrl(client, item);
                                    if (img == null) {
                                        img = "";
                                    }

                                    queue.add(QueueManager.buildMetadata(item, url, img));
                                }

                                Bundle extras = new Bundle();
                                // The saved position and media source are passed so the player can
                                // resume at startIndex where it left off.
                                extras.putLong("startPositionMs", startPositionMs);
                                if (info != null) {
                                    extras.putString("mediaSource", jsonSerializer.SerializeToString(info));
                                }

                                mPlayback.play(queue, startIndex, extras);
                            }

                            @Override
                            public void onError(Exception ex) {

                                onLocalPlaybackFailed("Network Error", ex);
                            }
                        });
                    }
                });
            }

        });
    }

    /**
     * The id picks the player to destroy (see getPlaybackForId); the session is then moved to
     * STATE_NONE even if that player was not the active one.
     */
    public void destroyPlayer(String player) {

        getPlaybackForId(player).destroyPlayer();
        onPlayerDestroy();
    }

    private void onPlayerDestroy() {

        mServiceCallback.onPlaybackStop();
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);
    }

    public boolean hasMedia(String mediaType) {
        return mPlayback.hasMedia(mediaType);
    }

    /**
     * Switches the active player. Callbacks are cleared first so only the new player reports
     * afterwards. Remote playback also hands volume control to the remote device and publishes
     * STATE_NONE; local playback returns volume to the music stream.
     */
    public void setPlayback(boolean remotePlayback, String deviceId, MediaSessionCompat mediaSession) {

        clearPlayerCallbacks();

        logger.Info("Setting playback to %s", deviceId);

        if (remotePlayback) {
            ForwardingRemotePlayback playback = this.remotePlayback;
            playback.setPlayback(deviceId);
            mediaSession.setPlaybackToRemote(playback.getVolumeProvider());
            mPlayback = playback;
            onPlaybackStatusChanged(PlaybackStateCompat.STATE_NONE);
        } else {

            mPlayback = localPlayback;
            mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        }
        // Registering the callback last means it goes to whichever player was just made active.
        mPlayback.setCallback(this);
    }

    /**
     * Sent when a player finishes. Local listeners get a broadcast with the item type, and
     * finished audio queues are saved so onPlay can resume them later.
     */
    @Override
    public void onCompletion(MediaMetadataCompat currentItem, PlayQueueState currentQueue) {

        Intent intent = new Intent("es.prilevel.tv.ACTION_PLAYBACK_END");
        if (currentItem != null && currentItem.containsKey("itemType")) {

            String itemType = currentItem.getString("itemType");
            intent.putExtra("itemType", itemType);

            if ("Audio".equalsIgnoreCase(itemType)) {

                // The queue state is stored as JSON in the app settings, which onPlay reads back
                // with the same serializer.
                String json = jsonSerializer.SerializeToString(currentQueue);
                new AppSettings(mServiceCallback.getApplicationContext()).setLastPlayedQueue(json);
            }
        }

        LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onPlaybackStatusChanged(int state) {
        updatePlaybackState(state, null);
    }

    @Override
    public void onPlaybackStatusChanged(int state, String message) {
        updatePlaybackState(state, message);
    }

    /**
     * Implementation of the Playback.Callback interface
     */
    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {

        if (metadata == null) {
            return;
        }

        if (mPlayback != remotePlayback) {

            Bundle extras = new Bundle();
            // The user rating is copied into the description extras because that is where
            // getIsCurrentItemFavorite and the favorite button read it.
            extras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, metadata.getRating(MediaMetadataCompat.METADATA_KEY_USER_RATING));

            MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(metadata, extras);
            // The queue id is the player's current playlist index, which onSkipToQueueItem later
            // passes back as an index.
            MediaSessionCompat.QueueItem queueItem = new MediaSessionCompat.QueueItem(description, mPlayback.getCurrentPlaylistIndex());

            mQueueManager.setCurrentMedia(queueItem);
            mQueueManager.updateMetadata(queueItem, metadata);
        }
    }

    @Override
    public void onQueueChanged(List<MediaMetadataCompat> queue) {

        // Null or empty queues are ignored, so the session keeps showing the last non-empty queue.
        if (queue == null || queue.isEmpty())
            return;

        mQueueManager.setQueue(null, queue);
    }

    @Override
    public void onShuffleModeChanged(boolean isShuffleModeEnabled) {

        // The stored mode drives toggleShuffle and the shuffle icon; the state is re-published
        // with lastState so the icon updates without changing the playback state.
        currentShuffleModeEnabled = isShuffleModeEnabled;

        mServiceCallback.onShuffleModeChanged(isShuffleModeEnabled);
        updatePlaybackState(lastState, null);
    }

    /**
     * Receives every media-session command and routes it to this manager or to the active player.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        private ILogger logger;

        private MediaSessionCallback(ILogger logger) {
            this.logger = logger;
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {

            logger.Info("PlaybackManager.onCustomAction %s", action);

            // The player id extra decides which player a custom action targets; without it the
            // active player is used.
            String deviceId = extras.getString(EXTRA_PLAYER_ID);
            Playback player = getPlaybackForId(deviceId);

            if (action.equalsIgnoreCase("com.emby.playpause")) {
                handlePlayPauseRequest(player);
            } else if (action.equalsIgnoreCase("com.emby.stop")) {

                String destroyPlayerStr = extras.getString("destroyplayer");
                // Only the text "true", in any case, destroys the player; a missing extra means
                // stop without destroying.
                boolean destroyPlayer = StringHelper.EqualsIgnoreCase(destroyPlayerStr, "true");

                logger.Info("onCustomAction: Stop destroyPlayer: %s", destroyPlayer);

                // Stopping from a custom action always stops remote devices too.
                handleStopRequest(player, true, destroyPlayer);

            } else if (action.equalsIgnoreCase("com.emby.shuffle")) {
                toggleShuffle();
            } else if (action.equalsIgnoreCase(CUSTOM_ACTION_FAVORITE)) {
                handleFavoriteAction();
            } else if (action.equalsIgnoreCase("com.emby.setrepeat")) {

                handleSetRepeatModeAction();
            }
        }

        /**
         * Cycles repeat modes none, then all, then one, then none again. Group counts as all and
         * invalid counts as none, so from group the next mode is one.
         */
        private void handleSetRepeatModeAction() {

            int mode;
            switch (currentRepeatMode) {
                case PlaybackStateCompat.REPEAT_MODE_ALL:
                case PlaybackStateCompat.REPEAT_MODE_GROUP:
                    mode = PlaybackStateCompat.REPEAT_MODE_ONE;
                    break;
                case PlaybackStateCompat.REPEAT_MODE_ONE:
                    mode = PlaybackStateCompat.REPEAT_MODE_NONE;
                    break;
                case PlaybackStateCompat.REPEAT_MODE_INVALID:
                case PlaybackStateCompat.REPEAT_MODE_NONE:
                default:
                    mode = PlaybackStateCompat.REPEAT_MODE_ALL;
                    break;
            }

            String stringMode = MediaPlayerBridge.playbackStateRepeatModeToString(mode);

            mPlayback.setRepeatMode(stringMode);
            // currentRepeatMode changes here and in onSetRepeatMode, and it drives the repeat icon
            // in setCustomAction.
            currentRepeatMode = mode;

            // Re-publishing lastState refreshes the repeat icon without changing the playback
            // state.
            updatePlaybackState(lastState, null);

        }

        /**
         * Toggles the favorite flag of the current track on its server, based on the heart
         * currently stored in the queue item, then refreshes the queue item and notifies
         * listeners.
         */
        private void handleFavoriteAction() {

            MediaMetadataCompat currentItem = mPlayback.getCurrentItem();

            if (currentItem == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: currentItem is null.");
                return;
            }

            // The media id must have at least a server part and an item part separated by slashes;
            // the first part picks the server and the last part is the item.
            String mediaId = currentItem.getDescription().getMediaId();

            String[] pathParts = new String[0];

            if (mediaId != null) {
                pathParts = mediaId.split("/");
            }

            if (pathParts.length < 2) {

                logger.Warn("CUSTOM_ACTION_FAVORITE: Invalid mediaId %s", mediaId);
                return;
            }

            String serverId = pathParts[0];
            String itemId = pathParts[pathParts.length - 1];
            final ApiClient client = connectionManager.getApiClient(serverId);

            if (client == null) {
                logger.Warn("CUSTOM_ACTION_FAVORITE: Could not find ApiClient for %s", mediaId);

                return;
            }

            logger.Info("onCustomAction: FavoriteItem");

            client.favoriteItem(itemId, !getIsCurrentItemFavorite(), new Response<UserItemDataDto>() {

                @Override
                public void onError(Exception ex) {

                    logger.ErrorException("CUSTOM_ACTION_FAVORITE: Failed to favorite item", ex);
                }

                @Override
                public void onResponse(UserItemDataDto result) {

                    if (result != null) {
                        MediaSessionCompat.QueueItem queueItem = mQueueManager.getCurrentMusic();

                        if (queueItem != null) {

                            // When the description already has extras, the heart is written into
                            // that bundle in place; the queue item keeps its id.
                            if (queueItem.getDescription().getExtras() != null) {
                                queueItem.getDescription().getExtras().putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(result.getIsFavorite()));

                            } else {

                                // Without extras a new description is built from the player's
                                // current item, with queue id 0.
                                Bundle extras = new Bundle();
                                extras.putParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newHeartRating(result.getIsFavorite()));
                                MediaDescriptionCompat description = MediaSource.descriptionFromMetadata(mPlayback.getCurrentItem(), extras);
                                queueItem = new MediaSessionCompat.QueueItem(description, 0);
                            }

                            mQueueManager.setCurrentMedia(queueItem);
                            LocalBroadcastManager.getInstance(mServiceCallback.getApplicationContext()).sendBroadcast(new Intent(ACTION_FAVORITES_CHANGED));
                        }
                    }
                }
            });

        }

        /**
         * Called when we receive a voice command to play a generic music.
         */
        private void playRandom() {

            final ApiClient apiClient = connectionManager.getLastUsedApiClient();

            if (apiClient == null) {
                return;
            }

            apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {

                @Override
                protected void onServerConnectionFailed(ServerInfo server) {

                    logger.Info("PlaybackManager.playRandom Unable to connect to server.");
                }

                @Override
                protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode mode) {
                    onAfterUrlDetermined();
                }

                void onAfterUrlDetermined() {

                    mediaSource.getRandomItemsWithType(apiClient, "Audio", new Response<ApiClient.GetItemsResponse>() {

                        public void onResponse(ApiClient.GetItemsResponse response) {

                            playItems(apiClient, response.Items, false);
                        }

                        @Override
                        public void onError(Exception ex) {
                            onLocalPlaybackFailed("Network Error", ex);
                        }
                    });
                }
            });
        }

        @Override
        public void onPlay() {

            // A remote player or a local player with any media loaded is simply resumed. Only an
            // empty local player restores the saved queue.
            if (mPlayback == remotePlayback || mPlayback.hasMedia(null)) {
                mPlayback.unPause();
                return;
            }

            String json = new AppSettings(mServiceCallback.getApplicationContext()).getLastPlayedQueue();
            PlayQueueState state = jsonSerializer.DeserializeFromString(json, PlayQueueState.class);

            // A null state means there is nothing to resume, so the play request is ignored.
            if (state == null) {
                return;
            }

            playMediaPlaylist(state.serverId, state.playQueueIds, state.playQueueIndex, state.playbackPosition, state.currentMediaSource);
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            // Queue ids are the player's playlist indexes (see onMetadataChanged), so the id is
            // used directly as an index.
            skipToIndex((int) queueId);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {

            String stringMode = MediaPlayerBridge.playbackStateRepeatModeToString(repeatMode);
            mPlayback.setRepeatMode(stringMode);
            currentRepeatMode = repeatMode;
            updatePlaybackState(lastState, null);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
        }

        @Override
        public void onSkipToNext() {
            // The local player skips itself; for remote playback the command is sent through the
            // messenger instead of the forwarding player.
            if (mPlayback == localPlayback) {
                PlaybackManager.this.skipToNext();
            } else {
                messenger.sendCommand("nexttrack");
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mPlayback == localPlayback) {
                PlaybackManager.this.skipToPrevious();
            } else {

                messenger.sendCommand("previoustrack");
            }
        }

        @Override
        public void onFastForward() {
            mPlayback.fastForward();
        }

        @Override
        public void onRewind() {
            mPlayback.rewind();
        }

        @Override
        public void onStop() {
            // A session stop always stops remote devices and destroys the player.
            handleStopRequest(true, true);
        }

        @Override
        public void onPause() {
            handlePauseRequest();
        }

        @Override
        public void onSeekTo(long pos) {
            mPlayback.seekTo((int) pos);
        }

        @Override
        public void onSetPlaybackSpeed(float speed) {
            mPlayback.setPlaybackRate(speed);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            // A request that carries the item as JSON already has everything needed to play;
            // without it the media id must be resolved on the server.
            String json = extras.getString("item");

            if (TextUtils.isEmpty(json)) {
                playFromMediaId(mediaId, extras);
            } else {
                playFromExtrasBundle(extras);
            }
        }

        /**
         * Called when we receive a voice/Auto command to play a specific
         * music - like "play songs by artist X", where X may be an
         * artist, composer, genre, etc.
         */
        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {

            // Requests carrying reportEvents come from the phone; all others are treated as car
            // playback, which turns event reporting off and requires premium status.
            boolean isPhone = extras.getBoolean("reportEvents", false);
            setIsCarPlay(!isPhone);

            logger.Info("PlaybackManager.onPlayFromSearch %s", query);

            mPlayback.stop(false);

            final ApiClient apiClient = connectionManager.getLastUsedApiClient();

            // A client without an access token is not signed in, so the search fails before any
            // request is made.
            if (apiClient == null || TextUtils.isEmpty(apiClient.getAccessToken())) {

                logger.Info("onPlayFromSearch Failed. User is not signed in.");

                onLocalPlaybackFailed("Failed to connect to server");
                return;
            }

            AppSettings appSettings = new AppSettings(mServiceCallback.getApplicationContext());
            if (isCarPlay && !appSettings.hasPremiereStatus(apiClient.getServerId())) {

                onLocalPlaybackFailed("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                logger.Info("Emby Premiere is required for Android Auto. Please see Emby for Android for details.");
                return;
            }

            // Artist focus is read here so playItems can attach the artist name to the queue.
            final boolean isArtistFocus = MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(extras.getString(MediaStore.EXTRA_MEDIA_FOCUS));

            String mediaTitle = extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
            String mediaArtist = extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            String mediaAlbum = extras.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            String mediaGenre = extras.getString(MediaStore.EXTRA_MEDIA_GENRE);
            String mediaPlaylist = extras.getString(MediaStore.EXTRA_MEDIA_PLAYLIST);

            final Response<ApiClient.GetItemsResponse> itemsResponse = new Response<ApiClient.GetItemsResponse>() {
                public void onResponse(ApiClient.GetItemsResponse response) {

                    playItems(apiClient, response.Items, isArtistFocus);
                }

                public void onError(Exception ex) {

                    onLocalPlaybackFailed("Network Error", ex);
                }
            };

            // CONNECTING is published before the search so the session shows progress during the
            // server round trips.
            updatePlaybackState(PlaybackStateCompat.STATE_CONNECTING, null);

            if (TextUtils.isEmpty(query)) {
                // A generic request like "play Spotify"
                mediaSource.getRandomItemsWithType(apiClient, "Audio", itemsResponse);
            } else {

                handleQuery(apiClient, query, mediaTitle, mediaArtist, mediaAlbum, mediaGenre, mediaPlaylist, extras, itemsResponse);
            }
        }
    }

    public void setAudioStreamIndex(int index) {
        mPlayback.setAudioStreamIndex(index);
    }

    public void setSubtitleStreamIndex(int index) {
        mPlayback.setSubtitleStreamIndex(index);
    }

    public void setShuffleOn(boolean shuffleOn) {
        mPlayback.setShuffleOn(shuffleOn);
    }

    /**
     * Car playback disables event reporting on the active player only; a player switched to later
     * keeps its own setting.
     */
    public void setIsCarPlay(boolean value) {
        this.isCarPlay = value;

        mPlayback.setShouldReportEvents(!this.isCarPlay);
    }

    private boolean isCarPlay;

    /**
     * Reads the heart rating stored in the current queue item's extras; a missing item, missing
     * extras or missing rating all count as not favorite.
     */
    private boolean getIsCurrentItemFavorite() {

        MediaSessionCompat.QueueItem queueItem = mQueueManager.getCurrentMusic();
        if (queueItem == null) {
            return false;
        }

        MediaDescriptionCompat description = queueItem.getDescription();

        if (description.getExtras() == null) {
            return false;
        }

        RatingCompat rating = (RatingCompat) description.getExtras().getParcelable(MediaMetadataCompat.METADATA_KEY_USER_RATING);

        return rating != null && rating.hasHeart();
    }

    /**
     * Adds favorite, shuffle and repeat buttons, each with an icon that reflects the current
     * state, and marks them to be shown on wearables.
     */
    private void setCustomAction(PlaybackStateCompat.Builder stateBuilder) {
        // Set appropriate extras
        Bundle customActionExtras = new Bundle();
        // One extras bundle is shared by all three buttons.
        WearHelper.setShowCustomActionOnWear(customActionExtras, true);

        // Add custom actions for favorite, shuffle and repeat
        int favoriteIcon = getIsCurrentItemFavorite() ? R.drawable.ic_baseline_favorite_24 : R.drawable.ic_baseline_favorite_border_24;
        stateBuilder.addCustomAction(
                new PlaybackStateCompat.CustomAction.Builder(
                        CUSTOM_ACTION_FAVORITE,
                        mResources.getString(R.string.favorite),
                        favoriteIcon)
                        .setExtras(customActionExtras)
                        .build());

        int shuffleIcon = currentShuffleModeEnabled ? R.drawable.ic_shuffle_on_black_24dp : R.drawable.ic_shuffle_black_24dp;
        stateBuilder.addCustomAction(
                new PlaybackStateCompat.CustomAction.Builder(
                        "com.emby.shuffle",
                        mResources.getString(R.string.shuffle),
                        shuffleIcon)
                        .setExtras(customActionExtras)
                        .build());

        int repeatIcon;

        // Repeat icons mirror the cycle in handleSetRepeatModeAction: one shows the repeat-one
        // icon, all and group show repeat on, and anything else shows repeat off.
        switch (this.currentRepeatMode) {
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                repeatIcon = R.drawable.ic_repeat_one_24;
                break;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
            case PlaybackStateCompat.REPEAT_MODE_GROUP:
                repeatIcon = R.drawable.ic_repeat_on_24;
                break;
            case PlaybackStateCompat.REPEAT_MODE_INVALID:
            case PlaybackStateCompat.REPEAT_MODE_NONE:
            default:
                repeatIcon = R.drawable.ic_repeat_off_24;
                break;
        }
        stateBuilder.addCustomAction(
                new PlaybackStateCompat.CustomAction.Builder(
                        "com.emby.setrepeat",
                        mResources.getString(R.string.repeat),
                        repeatIcon)
                        .setExtras(customActionExtras)
                        .build());

    }

    public void handlePlayPauseRequest(Playback player) {
        player.playPause();
    }

    public void handlePlayPauseRequest() {
        handlePlayPauseRequest(mPlayback);
    }

    /**
     * Maps a player id to a player: empty ids use the active player, the two local player ids map
     * to the local player, and every other id asks the remote player for that device's playback.
     */
    private Playback getPlaybackForId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return mPlayback;
        }
        if (deviceId.equalsIgnoreCase("exoaudioplayer") ||
                deviceId.equalsIgnoreCase("exovideoplayer")) {

            return localPlayback;
        }
        return remotePlayback.getPlayback(deviceId);
    }

    public void surfaceChanged(int format, int width, int height) {
        mPlayback.surfaceChanged(format, width, height);
    }

    public void attachSurface(Surface surface) {
        mPlayback.attachSurface(surface);
    }

    public void detachSurface() {
        mPlayback.detachSurface();
    }

    public void setVideoAspectRatio(String aspect) {
        mPlayback.setVideoAspectRatio(aspect);
    }

    public void setRepeatMode(String mode) {
        mPlayback.setRepeatMode(mode);
    }

    public void seekRelative(long offset) {
        mPlayback.seekRelative(offset);
    }

    public void setVideoOutputEnabled(boolean enabled) {
        mPlayback.setVideoOutputEnabled(enabled);
    }

    private static final String EXTRA_PLAYER_ID = "es.prilevel.tv.EXTRA_PLAYER_ID";

    /**
     * Updates the shown track from a remote device's report, then forwards the report to the
     * remote player. The current media is only rebuilt when the item id differs from the current
     * one, or when there is no current item.
     */
    public void reportRemotePlayback(Intent intent) {

        String itemId = intent.getStringExtra("itemId");
        MediaSessionCompat.QueueItem currentItem = mQueueManager.getCurrentMusic();
        String currentTrackId = currentItem != null ? currentItem.getDescription().getMediaId() : "-1";
        if (currentItem == null || !itemId.equals(currentTrackId)) {
            String artist = intent.getStringExtra("artist");
            String album = intent.getStringExtra("album");
            String title = intent.getStringExtra("title");
            String nowPlayingAlbumArtUrl = intent.getStringExtra("imageUrl");
            boolean isPaused = intent.getBooleanExtra("isPaused", false);
            boolean canSeek = intent.getBooleanExtra("canSeek", false);
            int position = intent.getIntExtra("position", 0);
            int duration = intent.getIntExtra("duration", 0);

            BaseItemDto item = new BaseItemDto();
            item.setId(itemId);
            item.setName(title);
            item.setAlbum(album);

            // The artist is only set when non-empty, leaving the item without artists otherwise.
            if (artist != null && artist.length() > 0) {
                ArrayList<NameIdPair> artists = new ArrayList<>();
                NameIdPair pair = new NameIdPair();
                pair.setName(artist);
                artists.add(pair);
                item.setArtistItems(artists);
            }

            if (duration > 0) {
                // Duration in milliseconds becomes ticks of 10000 per millisecond; the cast to
                // long comes first because 240000 ms times 10000 is 2.4 billion, larger than an
                // int can hold.
                item.setRunTimeTicks((long) duration * 10000);
            }

            mQueueManager.setCurrentMedia(item, nowPlayingAlbumArtUrl);
        }

        remotePlayback.reportPlayback(intent);
    }

    /**
     * Clearing the current media after the stop report removes the remote track from the session.
     */
    public void reportRemotePlaybackStopped() {

        remotePlayback.reportPlaybackStopped();
        mQueueManager.setCurrentMedia(null);
    }

    /**
     * @return local path of a downloaded item, otherwise the stream url
     */
    private String getStreamUrl(ApiClient apiClient, BaseItemDto item, long bitRate) {

        // Downloaded items are played from their local path; the bitrate only matters for the
        // streamed fallback.
        String localPath = localDatabase.getLocalPathForLibraryItem(apiClient.getServerId(), item.getId());
        if (localPath != null) {

            return localPath;
        }

        // Streams are requested as HLS in TS segments with AAC audio at the detected bitrate.
        return apiClient.getAudioStreamUrl(item, "ts", "hls", "aac", null, bitRate, null, null, 0, false);
    }

    /**
     * Builds the play extras for an audio item: its first media source serialized as JSON, start
     * index 0, and a start position. Items without media sources get a minimal one with the item's
     * id, no streams and its run time.
     */
    private Bundle getPlaybackExtras(BaseItemDto item, Bundle extras) {

        Bundle bundle = new Bundle();

        MediaSourceInfo mediaSource;
        if (item.getMediaSources() != null && !item.getMediaSources().isEmpty()) {
            mediaSource = item.getMediaSources().get(0);
        } else {
            mediaSource = new MediaSourceInfo();
            mediaSource.setId(item.getId());
            mediaSource.setMediaStreams(new ArrayList<>());
            mediaSource.setRunTimeTicks(item.getRunTimeTicks());
        }

        bundle.putString("mediaSource", jsonSerializer.SerializeToString(mediaSource));
        bundle.putInt("startIndex", 0);
        bundle.putString("mediaType", "Audio");

        long startPositionMs = 0;

        // A completion fraction in the caller's extras is clamped to 0..1 and turned into a start
        // position. With 1,800,000,000 ticks and 0.5, the position is 1,800,000,000 * 0.5 / 10000
        // = 90,000 ms; a value of 1.3 is clamped to 1.
        if (extras != null && extras.containsKey("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE")) {
            double percentage = extras.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", 0);
            percentage = Math.max(percentage, 0);
            percentage = Math.min(percentage, 1);

            startPositionMs = Math.round(mediaSource.getRunTimeTicks() * percentage / 10000.0);
        }

        bundle.putLong("startPositionMs", startPositionMs);

        return bundle;
    }

    public void setPlaybackRate(float playbackRate) {
        mPlayback.setPlaybackRate(playbackRate);
    }

    public void skipToIndex(int index) {

        // The index is a position in the player's playlist, the same value used as queue id in
        // onMetadataChanged.
        mPlayback.skipToIndex(index);
    }

    public void skipToNext() {
        mPlayback.nextTrack();
    }

    public void skipToPrevious() {
        mPlayback.prevTrack();
    }

    public void incrementSubtitleOffset(long offsetMs) {
        mPlayback.incrementSubtitleOffset(offsetMs);
    }

    public void setSubtitleOffset(long offsetMs) {
        mPlayback.setSubtitleOffset(offsetMs);
    }

    /**
     * Asks the player for the opposite of the last mode it reported; currentShuffleModeEnabled
     * changes only when the player calls onShuffleModeChanged.
     */
    public void toggleShuffle() {
        setShuffleOn(!currentShuffleModeEnabled);
    }

}
