/*
 * Runs the media browser service that owns the app's MediaSessionCompat, exposes a browsable and
 * searchable library to media clients, and relays commands to a PlaybackManager. onCreate wires a
 * QueueManager, a LocalPlaybackExoPlayer and the PlaybackManager together, then creates the
 * session, whose transport callbacks come from the PlaybackManager. The PlaybackManager reports
 * back through the PlaybackServiceCallback methods here, which push state, metadata and queue into
 * the session and start or stop the service. Browsing and search go to BrowseTree and MediaSource
 * through callbacks; the result is sent at once if the callback has already run, and the request
 * is detached otherwise. App components drive playback by starting the service with ACTION_CMD
 * intents that carry a CMD_NAME, other start intents are treated as media button events, and UI
 * updates flow back as local broadcasts.
 */
package es.prilevel.tv.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.common.GoogleApiAvailability;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.MainApp;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also serves as the PlaybackManager's callback target, so the PlaybackManager built in onCreate
 * is handed this instance and reports start, stop, state and shuffle changes back here.
 */
public class MediaService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackServiceCallback {

    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";
    // The action of the incoming Intent indicating that it contains a command
    // to be executed (see {@link #onStartCommand})
    public static final String ACTION_CMD = "com.example.android.uamp.ACTION_CMD";

    // Action of the local broadcast that forwards a command to the UI
    public static final String ACTION_SEND_COMMAND = "es.prilevel.tv.ACTION_SEND_COMMAND";

    /**
     * Action of the local broadcast that forwards a text message to the UI; the text travels in
     * the "message" extra, as sent by the messenger below.
     */
    public static final String ACTION_SEND_MESSAGE = "es.prilevel.tv.ACTION_SEND_MESSAGE";

    public static final String ACTION_START_PLAYBACK = "es.prilevel.tv.ACTION_START_PLAYBACK";

    public static final String EXTRA_PLAYER_ID = "es.prilevel.tv.EXTRA_PLAYER_ID";
    public static final String ACTION_REPORT = "com.example.android.uamp.ACTION_REPORT";

    public static final String ACTION_REPORT_REMOTE_PLAYBACK_STOPPED = "com.example.android.uamp.ACTION_REPORT_REMOTE_PLAYBACK_STOPPED";
    // The key in the extras of the incoming Intent indicating the command that
    // should be executed (see {@link #onStartCommand})
    public static final String CMD_NAME = "CMD_NAME";
    // A value of a CMD_NAME key in the extras of the incoming Intent that
    // indicates that the music playback should be paused (see {@link #onStartCommand})
    public static final String CMD_PAUSE = "CMD_PAUSE";
    public static final String HANDLE_APP_PAUSE = "HANDLE_APP_PAUSE";
    public static final String HANDLE_CONFIGURATION_CHANGED = "HANDLE_CONFIGURATION_CHANGED";
    public static final String HANDLE_SURFACE_CHANGED = "HANDLE_SURFACE_CHANGED";
    public static final String HANDLE_DISPLAY_MODE_CHANGED = "HANDLE_DISPLAY_MODE_CHANGED";
    public static final String SET_VIDEO_ENABLED = "SET_VIDEO_ENABLED";
    public static final String CMD_STOP_CASTING = "CMD_STOP_CASTING";
    public static final String ATTACH_SURFACE = "ATTACH_SURFACE";
    public static final String DETACH_SURFACE = "DETACH_SURFACE";
    public static final String SET_PLAYBACK = "SET_PLAYBACK";

    public static final long ACTION_SET_PLAYBACK_SPEED = PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED;
    private static final int STOP_DELAY = 30000;


    public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
    public static final String MEDIA_ID_ROOT = "__ROOT__";
    public static final String MEDIA_ID_LIBRARY = "__MEDIA_ID_LIBRARY__";
    public static final String MEDIA_ID_SUGGESTIONS = "__MEDIA_ID_SUGGESTIONS__";
    public static final String MEDIA_ID_PLAYLIST = "__MEDIA_ID_PLAYLIST__";


    /**
     * Both methods post through LocalBroadcastManager, so only receivers registered inside this
     * process see them; commands travel in the "command" extra and messages in the "message"
     * extra.
     */
    private final UIMessenger messenger = new UIMessenger() {
        @Override
        public void sendCommand(String command) {

            Intent intent = new Intent(ACTION_SEND_COMMAND);
            intent.putExtra("command", command);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void sendMessage(String message) {

            Intent intent = new Intent(ACTION_SEND_MESSAGE);
            intent.putExtra("message", message);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };
    private MediaSource mediaSource;
    private PackageValidator mPackageValidator;
    private PlaybackManager mPlaybackManager;
    private MediaSessionCompat mSession;
    private MediaNotificationManager mMediaNotificationManager;
    /**
     * Holds slot-reservation and background hints for car and wearable clients; it is built once
     * in onCreate and attached to the session.
     */
    private Bundle mSessionExtras;
    private BroadcastReceiver mCarConnectionReceiver;
    private BroadcastReceiver mMediaNotificationReceiver;
    private MediaRouter mMediaRouter;
    /**
     * Refreshed from the car UI mode in onCreate and onPlaybackStart and from car connection
     * broadcasts; onCreate and the broadcast receiver also forward the value to the
     * PlaybackManager, while onPlaybackStart only updates this field.
     */
    private boolean mIsConnectedToCar;
    private ILogger logger;
    /**
     * Taken from the application object; onSearch runs its queries against this manager's last
     * used ApiClient.
     */
    private ConnectionManager connectionManager;
    /**
     * Answers onLoadChildren and empty searches, and is released at the end of onDestroy.
     */
    private BrowseTree browseTree;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()

     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The cast requires the application context to be the MainApp instance; any other
        // application class makes onCreate throw ClassCastException.
        connectionManager = ((MainApp) getApplication().getApplicationContext()).getConnectionManager();

        logger = AppLogger.getLogger(getApplicationContext());
        logger.Info("MediaService.onCreate");
        mediaSource = new MediaSource(this, logger);
        browseTree = new BrowseTree(this, logger, mediaSource);

        mPackageValidator = new PackageValidator(this);

        // The listener reads mSession only when it is called, and mSession is assigned further
        // down, so a call before the session is created below would find the field null.
        QueueManager queueManager = new QueueManager(new QueueManager.MetadataUpdateListener() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                try {
                    logger.Info("QueueManager.MetadataUpdateListener.onMetadataChanged");
                    // A failing setMetadata is logged and swallowed so the exception does not
                    // propagate back into the QueueManager.
                    mSession.setMetadata(metadata);
                }
                catch (Exception ex){
                    logger.ErrorException("Error in MediaSession.setMetadata", ex);
                }
            }

            @Override
            public void onQueueUpdated(String title, List<MediaSessionCompat.QueueItem> newQueue) {
                logger.Info("QueueManager.MetadataUpdateListener.onQueueUpdated");
                mSession.setQueue(newQueue);
                // A null title leaves the previous queue title in place; only the queue itself is
                // replaced.
                if (title != null)
                    mSession.setQueueTitle(title);
            }
        }, new GsonJsonSerializer(), logger);

        mIsConnectedToCar = CarHelper.isCarUiMode(this);

        // The player and the PlaybackManager are given the same messenger, so both can post
        // commands and messages to the UI.
        LocalPlaybackExoPlayer player = new LocalPlaybackExoPlayer(getApplicationContext(), logger, messenger);
        mPlaybackManager = new PlaybackManager(this, getResources(), queueManager, mediaSource, player, messenger, logger);

        // Start a new MediaSession
        logger.Info("MediaService starting a new MediaSession");
        // The session is created before any PlaybackManager call in this method, because callback
        // methods of this class, such as onPlaybackStateUpdated, write to mSession.
        mSession = new MediaSessionCompat(this, "MediaService");
        // Publishing the token lets connected MediaBrowser clients build a controller for this
        // session.
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(mPlaybackManager.getMediaSessionCallback());
        // These flags let the session receive hardware media buttons and controller transport
        // commands, which are routed to the PlaybackManager's callback set just above.
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setActive(true);
        // Controllers that open the session's activity get MainActivity through the PendingIntent
        // built by getSessionActivity.
        mSession.setSessionActivity(getSessionActivity());

        mSessionExtras = new Bundle();

        logger.Info("MediaService setting up CarHelper and WearHelper");
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);
        WearHelper.setSlotReservationFlags(mSessionExtras, true, true);
        WearHelper.setUseBackgroundFromTheme(mSessionExtras, true);
        mSession.setExtras(mSessionExtras);

        mPlaybackManager.setIsCarPlay(CarHelper.isCarUiMode(this));
        logger.Info("MediaService calling updatePlaybackState");
        // Reports STATE_NONE with no error message so clients see a defined state before any
        // playback starts.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE, null);

        logger.Info("MediaService creating MediaNotificationManager");
        try {
            mMediaNotificationManager = new MediaNotificationManager(this, logger);
        } catch (RemoteException e) {
            // A RemoteException aborts service creation by rethrowing it as an unchecked exception
            // with the cause attached.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);


        logger.Info("MediaService getting MediaRouter");
        mMediaRouter = MediaRouter.getInstance(getApplicationContext());
        // Receivers are registered last here and unregistered first in onDestroy, so they only run
        // while every field they use is set.
        registerCarConnectionReceiver();
        registerMediaNotificationReceiver();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        logger.Info("MediaService.onDestroy");
        // Unregistering first means no stop or car broadcast can reach the PlaybackManager while
        // it is being torn down.
        unregisterCarConnectionReceiver();
        unregisterMediaNotificationReceiver();
        // Service is being killed, so make sure we release our resources

        try {
            // Each teardown step sits in its own try so a failure in one still lets the
            // notification be removed and the session released; here playOnOtherDevices is false,
            // unlike the stop broadcast receiver, which passes true.
            handleStopRequest(false);
        }
        catch (Exception ex){
            logger.ErrorException("Error in handleStopRequest", ex);
        }

        try {
            mMediaNotificationManager.stopNotification();
        }
        catch (Exception ex){
            logger.ErrorException("Error in stopNotification", ex);
        }

        try{
            // In particular, always release the MediaSession to clean up resources
            // and notify associated MediaController(s).
            mSession.release();
        }
        catch (Exception ex){
            logger.ErrorException("Error releasing media session", ex);
        }
        browseTree.release();
        logger.Info("MediaService.onDestroy complete");
    }

    /**
     * Called by the system when a client requests access to this
     * {@link MediaService}. This is an opportunity to validate
     * the requesting client based on its package name (or the package
     * name of one of its calling UIDs) and return an appropriate root node.
     *
     * @param clientPackageName the name of the package requesting access.
     * @param clientUid         the UID of the application which is request access.
     * @param rootHints         an optional extra with additional instructions for the browser service.
     * @return a {@link MediaBrowserServiceCompat.BrowserRoot} object containing
     * the media root ID with which the client can browse the media
     * items.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        logger.Info("MediaService.onGetRoot");

        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return an empty browser root.
            // If you return null, then the media browser will not be able to connect and
            // no further calls will be made to other media browsing methods.
            return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_EMPTY_ROOT, null);
        }

        CarHelper.isValidCarPackage(clientPackageName);
        WearHelper.isValidWearCompanionPackage(clientPackageName);

        // These extras tell browsing clients that the root supports tabs, content style hints and
        // search.
        Bundle extras = new Bundle();
        extras.putBoolean("android.media.browse.AUTO_TABS_OPT_IN_HINT", true);
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        // Browsable items as a grid, playable items as a list
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", MediaSource.CONTENT_STYLE_GRID_ITEM_HINT_VALUE);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", MediaSource.CONTENT_STYLE_LIST_ITEM_HINT_VALUE);

        // Allowed callers get MEDIA_ID_ROOT, from which onLoadChildren delegates to the
        // BrowseTree.
        return new MediaBrowserServiceCompat.BrowserRoot(MEDIA_ID_ROOT, extras);
    }

    /**
     * Children of the empty root are always an empty list, so rejected callers can connect but see
     * nothing. For any other id the BrowseTree answers through a callback that may run before
     * getChildren returns or at some later time.
     */
    @Override
    public void onLoadChildren(final String parentMediaId,
                               final Result<List<MediaBrowserCompat.MediaItem>> result) {
        logger.Info("MediaService.OnLoadChildren: parentMediaId=%s", parentMediaId);
        if (MEDIA_ID_EMPTY_ROOT.equals(parentMediaId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            // Records whether the callback has already sent a result; detach is only valid before
            // a result is sent, and a sendResult after detaching completes the request later.
            final AtomicBoolean resultsSent = new AtomicBoolean(false);

            browseTree.getChildren(parentMediaId, new Response<List<MediaBrowserCompat.MediaItem>>() {
                @Override
                public void onError(Exception ex) {
                    resultsSent.set(true);
                    // sendResult throws IllegalStateException when a result was already sent for
                    // this request; that case is ignored so an error after a response does
                    // nothing.
                    try {
                        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
                    }
                    catch (IllegalStateException e){

                    }
                }

                @Override
                public void onResponse(List<MediaBrowserCompat.MediaItem> response) {
                    resultsSent.set(true);
                    result.sendResult(response);
                }
            });

            // If no answer has arrived yet, detach tells the framework to wait for a later
            // sendResult instead of treating the missing result as empty.
            if (!resultsSent.get()) {
                result.detach();
            }
        }
    }

    @Override
    public void onNotificationRequired() {
        // Passes false to startNotification, whereas a start command carrying startForeground
        // passes true.
        mMediaNotificationManager.startNotification(false);
    }

    @Override
    public void onPlaybackStart() {
        // Re-activates the session, which onPlaybackStop deactivates.
        mSession.setActive(true);

        mIsConnectedToCar = CarHelper.isCarUiMode(this);

        try {
            // Starting the service, not only binding to it, keeps it alive after browser clients
            // unbind until onPlaybackStop calls stopSelf. Newer Android versions throw
            // IllegalStateException for a start from the background; that is logged so playback
            // still proceeds.
            startService(new Intent(getApplicationContext(), MediaService.class));
        }
        catch (IllegalStateException ex){
            logger.ErrorException("Error in onPlaybackStart", ex);
        }
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat newState) {
        try {
            // Failures are logged and swallowed so the PlaybackManager's state reporting never
            // throws back into it.
            mSession.setPlaybackState(newState);
        }
        catch (Exception ex){
            logger.ErrorException("Error in mediaSession.setPlaybackState", ex);
        }
    }

    @Override
    public void onPlaybackStop() {
        logger.Info("MediaService.onPlaybackStop");
        // Clearing metadata and queue before deactivating lets controllers drop the finished item;
        // stopForeground(true) also removes the notification, and stopSelf ends the started state
        // begun in onPlaybackStart.
        mSession.setMetadata(null);
        mSession.setQueue(null);
        mSession.setActive(false);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onSearch(final String query, final Bundle extras, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        logger.Info("MediaService.onSearch: query='%s'", query);
        if (query.isEmpty()) {
            result.sendResult(browseTree.getRoot());
            return;
        }


        String artist = null;
        String album = null;
        String genre = null;
        String title = null;

        String playlist = null;

        // With null extras every structured field stays null and only the free query is passed on.
        if (extras != null) {
            title = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_TITLE);
            artist = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_ARTIST);
            album = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_ALBUM);
            genre = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_GENRE);

            playlist = extras.getString(android.provider.MediaStore.EXTRA_MEDIA_PLAYLIST);
        }

        // The search runs against whichever server connection the ConnectionManager last used.
        final ApiClient apiClient = connectionManager.getLastUsedApiClient();

        final AtomicBoolean resultsSent = new AtomicBoolean(false);

        mediaSource.getAllSearchResults(apiClient, query, title, artist, album, genre, playlist, new MediaSource.SearchResultCallback() {
            @Override
            void onAllUpdated(List<BaseItemDto> audio, List<BaseItemDto> artists, List<BaseItemDto> albums, List<BaseItemDto> playlists) {

                // Sections are appended in a fixed order; each item's extras carry a group title
                // hint so clients that honour it can show section headers such as "Artists".
                List<MediaBrowserCompat.MediaItem> results = new ArrayList<>();

                for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, playlists)) {

                    Bundle extras = new Bundle();
                    extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Playlists");
                    MediaDescriptionCompat desc = MediaSource.descriptionFromMetadata(item, extras);
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    results.add(mediaItem);
                }

                for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, artists)) {

                    Bundle extras = new Bundle();
                    extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Artists");
                    MediaDescriptionCompat desc = MediaSource.descriptionFromMetadata(item, extras);
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    results.add(mediaItem);
                }

                for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, albums)) {

                    Bundle extras = new Bundle();
                    extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Albums");
                    MediaDescriptionCompat desc = MediaSource.descriptionFromMetadata(item, extras);
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
                    results.add(mediaItem);
                }

                // Only songs are flagged playable; playlists, artists and albums above are
                // browsable, so choosing them leads to further browsing rather than playback.
                for (MediaMetadataCompat item : MediaSource.convertToMetadataList(apiClient, audio)) {

                    Bundle extras = new Bundle();
                    extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", "Songs");
                    MediaDescriptionCompat desc = MediaSource.descriptionFromMetadata(item, extras);
                    MediaBrowserCompat.MediaItem mediaItem = new MediaBrowserCompat.MediaItem(desc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
                    results.add(mediaItem);
                }

                resultsSent.set(true);

                // An empty result list is sent as null rather than as an empty list, matching what
                // onError sends.
                if (results.isEmpty()) {
                    result.sendResult(null);
                } else {
                    result.sendResult(results);
                }
            }

            @Override
            void onError(Exception ex) {

                resultsSent.set(true);
                result.sendResult(null);
            }
        });


        // Same sent-or-detach pattern as onLoadChildren: detach only when the search callback has
        // not yet run.
        if (!resultsSent.get()) {
            result.detach();
        }

    }

    @Override
    public void onShuffleModeChanged(boolean enabled) {
        try {
            // true maps to SHUFFLE_MODE_ALL and false to SHUFFLE_MODE_NONE; any failure is only
            // logged.
            mSession.setShuffleMode(enabled ?
                    PlaybackStateCompat.SHUFFLE_MODE_ALL : PlaybackStateCompat.SHUFFLE_MODE_NONE);
        }
        catch (Exception exc){
            logger.ErrorException("Error in mediaSession.setShuffleMode", exc);
        }
    }

    /**
     * Forwards commands and messages from the service to the UI.
     */
    public static interface UIMessenger {
        void sendCommand(String command);

        void sendMessage(String message);
    }

    /**
     * Handle a request to pause music
     */
    private void handlePauseRequest() {
        try {
            // Exceptions are logged and swallowed so a failing pause cannot crash onStartCommand.
            mPlaybackManager.handlePauseRequest();
        }
        catch (Exception ex){
            logger.ErrorException("Error in playbackManager.handlePauseRequest", ex);
        }
    }


    /**
     * Handle a request to stop music
     */
    private void handleStopRequest(boolean playOnOtherDevices) {
        logger.Info("MediaService.handleStopRequest");

        try {
            // The second argument is always true here; only playOnOtherDevices differs between
            // callers, false from onDestroy and true from the stop broadcast.
            mPlaybackManager.handleStopRequest(playOnOtherDevices, true);
        }
        catch (Exception ex){
            logger.ErrorException("Error in playbackManager.handleStopRequest", ex);
        }
    }

    private void registerCarConnectionReceiver() {
        logger.Info("MediaService.registerCarConnectionReceiver");
        // Connection status broadcasts come from the car media service, a separate app, so this
        // receiver is registered as exported.
        IntentFilter filter = new IntentFilter("com.google.android.gms.car.media.STATUS");

        mCarConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String connectionEvent = intent.getStringExtra("media_connection_status");
                // Any status other than "media_connected", including a missing extra, counts as
                // disconnected; the result goes straight to the PlaybackManager.
                mIsConnectedToCar = "media_connected".equals(connectionEvent);
                mPlaybackManager.setIsCarPlay(mIsConnectedToCar);
                logger.Info("Connection event to Android Auto: ", connectionEvent,
                        " isConnectedToCar=", mIsConnectedToCar);
            }
        };

        ContextCompat.registerReceiver(
                this, mCarConnectionReceiver, filter,
                ContextCompat.RECEIVER_EXPORTED);
    }

    private void registerMediaNotificationReceiver() {
        logger.Info("MediaService.registerMediaNotificationReceiver");
        // Any broadcast of this stop action stops playback with playOnOtherDevices true; the
        // receiver is registered as not exported, so only this app can send it.
        IntentFilter filter = new IntentFilter("com.emby.stop");

        mMediaNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleStopRequest(true);
            }
        };

        ContextCompat.registerReceiver(
                this, mMediaNotificationReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterCarConnectionReceiver() {
        // Must follow a matching registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mCarConnectionReceiver);
    }

    private void unregisterMediaNotificationReceiver() {
        unregisterReceiver(mMediaNotificationReceiver);
    }

    /**
     * Update the current media player state, optionally showing an error message.
     */
    private void updatePlaybackState(int state, String errorMessage) {

        try {
            // Wrapped so a failure while reporting state, including the initial STATE_NONE from
            // onCreate, is logged instead of aborting the caller.
            mPlaybackManager.updatePlaybackState(state, errorMessage);
        }
        catch (Exception ex){
            logger.ErrorException("Error in playbackManager.updatePlaybackState", ex);
        }
    }

    private PendingIntent getSessionActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        int pendingFlags;
        // FLAG_IMMUTABLE exists only from API 23, and recent Android versions require a mutability
        // flag on every PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an existing
        // PendingIntent with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        return PendingIntent.getActivity(getApplicationContext(), 99 /*request code*/,
                intent, pendingFlags);
    }

    /**
     * Handles both explicit commands and media button intents. A null intent, as delivered when
     * the system restarts this sticky service, is ignored.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {

        if (startIntent != null) {
            String action = startIntent.getAction();
            // A start with no command name (one only asking for the foreground) matches no
            // command below.
            String command = Objects.toString(startIntent.getStringExtra(CMD_NAME), "");
            if (ACTION_CMD.equals(action)) {
                // CMD_PAUSE, CMD_STOP_CASTING, SET_PLAYBACK and the two report commands match
                // case-sensitively with equals, while every later command uses equalsIgnoreCase;
                // for example "cmd_pause" matches nothing.
                if (CMD_PAUSE.equals(command)) {
                    handlePauseRequest();
                } else if (CMD_STOP_CASTING.equals(command)) {
                    // Nothing to do
                } else if (SET_PLAYBACK.equals(command)) {
                    // isLocalPlayer defaults to true and the manager receives its negation, so an
                    // intent without the extra passes false as the first argument.
                    boolean local = startIntent.getBooleanExtra("isLocalPlayer", true);
                    String playerId = startIntent.getStringExtra("playerId");
                    mPlaybackManager.setPlayback(!local, playerId, mSession);
                } else if (ACTION_REPORT_REMOTE_PLAYBACK_STOPPED.equals(command)) {
                    mPlaybackManager.reportRemotePlaybackStopped();
                } else if (ACTION_REPORT.equals(command)) {
                    // After the remote playback is recorded, onPlaybackStart re-activates the
                    // session and starts the service.
                    mPlaybackManager.reportRemotePlayback(startIntent);
                    onPlaybackStart();
                } else if (SET_VIDEO_ENABLED.equalsIgnoreCase(command)) {

                    boolean checkHasVideo = startIntent.getBooleanExtra("checkHasVideo", false);
                    // Without checkHasVideo the change always applies; with it, only when the
                    // manager reports media of type "Video". enabled defaults to true when absent.
                    if (!checkHasVideo || mPlaybackManager.hasMedia("Video")) {
                        boolean enabled = startIntent.getBooleanExtra("enabled", true);

                        mPlaybackManager.setVideoOutputEnabled(enabled);
                    }
                } else if (command.equalsIgnoreCase(ATTACH_SURFACE)) {
                    Surface surface = startIntent.getParcelableExtra("surface");

                    mPlaybackManager.attachSurface(surface);
                } else if (command.equalsIgnoreCase(HANDLE_CONFIGURATION_CHANGED)) {
                    mPlaybackManager.onConfigurationChanged();
                } else if (command.equalsIgnoreCase(DETACH_SURFACE)) {
                    mPlaybackManager.detachSurface();
                } else if (command.equalsIgnoreCase("destroyPlayer")) {

                    String playerId = startIntent.getStringExtra(EXTRA_PLAYER_ID);
                    mPlaybackManager.destroyPlayer(playerId);

                } else if (command.equalsIgnoreCase(HANDLE_APP_PAUSE)) {
                    boolean continuePlayback = startIntent.getBooleanExtra("continuePlayback", false);
                    mPlaybackManager.handleAppPause(continuePlayback);

                } else if (command.equalsIgnoreCase("playMedia")) {

                    // The whole extras bundle is handed over unchanged, so it still contains
                    // CMD_NAME and any startForeground flag alongside the playback keys.
                    mPlaybackManager.playFromExtrasBundle(startIntent.getExtras());
                } else if (command.equalsIgnoreCase("playAudioPlaylist")) {

                    String items = startIntent.getStringExtra("items");
                    // startIndex defaults to 0, the first item of the list.
                    int index = startIntent.getIntExtra("startIndex", 0);
                    mPlaybackManager.playMediaPlaylist(items, index, startIntent.getExtras());

                } else if (command.equalsIgnoreCase("setVideoAspectRatio")) {

                    mPlaybackManager.setVideoAspectRatio(startIntent.getStringExtra("value"));
                } else if (command.equalsIgnoreCase("setAudioStreamIndex")) {

                    // Missing index extras arrive as -1 here, for subtitle streams and for
                    // removePlaylistItem, but as 0 for playAtIndex and both movePlaylistItem
                    // indexes.
                    mPlaybackManager.setAudioStreamIndex(startIntent.getIntExtra("index", -1));
                } else if (command.equalsIgnoreCase("setSubtitleStreamIndex")) {

                    mPlaybackManager.setSubtitleStreamIndex(startIntent.getIntExtra("index", -1));

                }
                else if (command.equalsIgnoreCase("com.emby.playpause")) {

                    mPlaybackManager.handlePlayPauseRequest();

                }
                else if (command.equalsIgnoreCase(HANDLE_SURFACE_CHANGED)) {

                    // Each missing dimension or format arrives as -1, so a caller must send all
                    // three extras for real values to reach the manager.
                    mPlaybackManager.surfaceChanged(
                            startIntent.getIntExtra("format", -1),
                            startIntent.getIntExtra("width", -1),
                            startIntent.getIntExtra("height", -1)
                    );
                }
                else if (command.equalsIgnoreCase(HANDLE_DISPLAY_MODE_CHANGED)) {

                    mPlaybackManager.displayModeChanged();
                }
                else if (command.equalsIgnoreCase("com.emby.next")) {

                    mPlaybackManager.skipToNext();
                }
                else if (command.equalsIgnoreCase("com.emby.prev")) {
                    mPlaybackManager.skipToPrevious();

                } else if (command.equalsIgnoreCase("playAtIndex")) {

                    mPlaybackManager.skipToIndex(startIntent.getIntExtra("index", 0));

                }
                else if (command.equalsIgnoreCase("movePlaylistItem")) {

                    int oldIndex = startIntent.getIntExtra("oldIndex", 0);
                    int newIndex = startIntent.getIntExtra("newIndex", 0);

                    mPlaybackManager.movePlaylistItem(oldIndex, newIndex);
                }
                else if (command.equalsIgnoreCase("removePlaylistItem")) {

                    int index = startIntent.getIntExtra("index", -1);

                    mPlaybackManager.removePlaylistItem(index);
                }
                else if (command.equalsIgnoreCase("queueItems")) {

                    String items = startIntent.getStringExtra("items");
                    boolean queueNext = startIntent.getBooleanExtra("queueNext", false);

                    mPlaybackManager.queueItems(items, queueNext);
                }
                else if (command.equalsIgnoreCase("setRepeatMode")) {

                    String mode = startIntent.getStringExtra("mode");

                    mPlaybackManager.setRepeatMode(mode);

                }
                else if (command.equalsIgnoreCase("setShuffle")) {

                    boolean mode = startIntent.getBooleanExtra("shuffle", false);

                    mPlaybackManager.setShuffleOn(mode);

                }
                else if (command.equalsIgnoreCase("setPlaybackRate")) {

                    // A missing rate extra is passed on as 0.
                    float rate = startIntent.getFloatExtra("rate", 0);
                    mPlaybackManager.setPlaybackRate(rate);
                }
                else if (command.equalsIgnoreCase("setSubtitleOffset")) {

                    // Both subtitle offset commands read the long "offset" extra with a default of
                    // 0, whereas seekRelative reads "offsetMs".
                    long offset = startIntent.getLongExtra("offset", 0);

                    mPlaybackManager.setSubtitleOffset(offset);
                }
                else if (command.equalsIgnoreCase("incrementSubtitleOffset")) {

                    long offset = startIntent.getLongExtra("offset", 0);

                    mPlaybackManager.incrementSubtitleOffset(offset);
                }
                else if (command.equalsIgnoreCase("seekRelative")) {

                    long offset = startIntent.getLongExtra("offsetMs", 0);

                    mPlaybackManager.seekRelative(offset);
                }

                // Checked after every ACTION_CMD, whichever command matched or none, so a start
                // that carries only startForeground just shows the notification with true.
                boolean startForeground = startIntent.getBooleanExtra("startForeground", false);

                if (startForeground) {
                    mMediaNotificationManager.startNotification(true);
                }
            }
            else {
                // Try to handle the intent as a media button event wrapped by MediaButtonReceiver
                MediaButtonReceiver.handleIntent(mSession, startIntent);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }
}
