/*
 * Implements the app's RemotePlayback contract for a Cast receiver by turning each supported
 * transport command into a typed ChromecastMessage and sending it through a
 * ChromecastPlaybackController. Many contract methods have empty bodies or return fixed values.
 * Volume runs in both directions: the controller reports receiver volume changes to a listener,
 * which updates the local VolumeProviderCompat and forwards a JavaScript call to the UI through
 * the messenger. The provider, in turn, pushes user volume changes back to the controller. The
 * volume listener is only attached while a non-null Playback.Callback is set.
 */
package es.prilevel.tv.chromecast;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.media.VolumeProviderCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.media.MediaService;
import es.prilevel.tv.media.Playback;
import es.prilevel.tv.media.RemotePlayback;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class RemotePlaybackChromecast implements RemotePlayback {
    /**
     * Stays null when Chromecast.getCastContext throws ClassNotFoundException, so every path that
     * talks to the receiver checks it first.
     */
    private ChromecastPlaybackController playbackController;
    private final MediaRouter mediaRouter;
    private final ILogger logger;
    private final Context context;
    private MediaService.UIMessenger messenger;
    private final ConnectionManager connectionManager;
    private Playback.Callback mCallback;
    private RemoteVolumeProvider remoteVolumeProvider;
    /**
     * Returned by getState and starts as STATE_NONE; like mPositionMs, it is not assigned anywhere
     * in this class.
     */
    private int mLastState = PlaybackState.STATE_NONE;
    private long mPositionMs;

    private final ChromecastPlaybackController.VolumeChangedListener volumeChangedListener =
        (volume, mute) -> {
            // The receiver volume is scaled to a 0–100 percent and clamped, e.g. 0.456 becomes
            // 45.6 and rounds to 46, 1.2 becomes 120 and is capped at 100, and a negative value
            // becomes 0.
            int volumePercent = Math.max(Math.min(Math.round((float) volume * 100f), 100), 0);
            // getVolumeProvider creates the provider on first use, so this works even if nothing
            // has asked for the provider yet.
            getVolumeProvider().setCurrentVolume(volumePercent);
            // mute is written with %s as a bare true/false literal, and the window.Chromecast
            // guard keeps the script from failing on pages that don't define that object.
            messenger.sendMessage(String.format("if(window.Chromecast){Chromecast.onDeviceVolumeChanged(%d, %s);}", volumePercent, mute));
        };

    /**
     * Returns null when no ApiClient has been used yet, and callers then drop the command without
     * sending anything. The receiver name comes from the route currently selected in MediaRouter.
     */
    private ChromecastMessage.Builder buildBaseMessage(String type) {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        if (apiClient == null) return null;
        return new ChromecastMessage.Builder(type, apiClient)
            .setReceiverName(mediaRouter.getSelectedRoute().getName());
    }

    private void initVolumeProvider() {
        if (remoteVolumeProvider == null) {
            // Absolute control on a 0–100 scale, matching the percentages produced by
            // volumeChangedListener, with an initial volume of 100.
            remoteVolumeProvider = new RemoteVolumeProvider(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, 100);
        }
    }

    private void sendMessageToDevice(ChromecastMessage message) {
        // Commands are silently discarded when no controller could be built in the constructor.
        if (playbackController == null)
            return;
        playbackController.sendMessage(message);
    }

    private void sendMessageToDevice(String type) {
        ChromecastMessage.Builder builder = buildBaseMessage(type);
        if (builder == null) return;
        sendMessageToDevice(builder.build());
    }

    public RemotePlaybackChromecast(Context applicationContext,
                                    ILogger logger,
                                    MediaService.UIMessenger messenger,
                                    ConnectionManager connectionManager) {
        this.context = applicationContext;
        this.logger = logger;
        this.messenger = messenger;
        this.connectionManager = connectionManager;
        this.mediaRouter = MediaRouter.getInstance(applicationContext);
        // Only ClassNotFoundException is caught, and it leaves playbackController null; any other
        // exception escapes the constructor.
        try {
            CastContext castContext = Chromecast.getCastContext(applicationContext);
            playbackController = new ChromecastPlaybackController(castContext.getSessionManager(), this.logger);
        } catch (ClassNotFoundException ignored) {}
    }

    @Override
    public void attachSurface(Surface surface) {

    }

    @Override
    public void destroyPlayer() {

    }

    @Override
    public void destroyPlayer(Runnable callback) {

    }

    @Override
    public void detachSurface() {

    }

    @Override
    public void fastForward() {
        sendMessageToDevice("FastForward");
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        return new MediaMetadataCompat.Builder().build();
    }

    @Override
    public int getCurrentPlaylistIndex() {
        return 0;
    }

    @Override
    public long getCurrentStreamPosition() {
        return mPositionMs;
    }

    @Override
    public List<MediaMetadataCompat> getPlaylist() {
        return new ArrayList<>();
    }

    @Override
    public int getState() {
        return mLastState;
    }

    @Override
    public VolumeProviderCompat getVolumeProvider() {
        initVolumeProvider();
        return remoteVolumeProvider;
    }

    @Override
    public boolean hasMedia(@NonNull String mediaId) {
        return false;
    }

    @Override
    public void incrementSubtitleOffset(long val) {

    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void movePlaylistItem(int indexFrom, int indexTo) {

    }

    @Override
    public void nextTrack() {
        sendMessageToDevice("NextTrack");
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void pause() {
        sendMessageToDevice("Pause");
    }

    @Override
    public void play(MediaMetadataCompat item, long startPositionMs, Bundle params) {

    }

    @Override
    public void play(List<MediaMetadataCompat> items, int startIndex, Bundle params) {

    }

    @Override
    public void playPause() {
        sendMessageToDevice("PlayPause");
    }

    @Override
    public void prevTrack() {
        sendMessageToDevice("PreviousTrack");
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {

    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {

    }

    @Override
    public void removePlaylistItem(int index) {

    }

    @Override
    public void reportPlayback(@NonNull Intent data) {

    }

    @Override
    public void reportPlaybackStopped() {

    }

    @Override
    public void rewind() {
        sendMessageToDevice("Rewind");
    }

    @Override
    public void seekRelative(long val) {
        ChromecastMessage.Builder builder = buildBaseMessage("SeekRelative");
        if (builder == null) return;
        // The offset is forwarded exactly as given, with no unit conversion, unlike seekTo.
        sendMessageToDevice(builder.addOption("offset", val).build());
    }

    @Override
    public void seekTo(long val) {
        ChromecastMessage.Builder builder = buildBaseMessage("Seek");
        if (builder == null) return;
        // The position is converted from milliseconds to seconds by integer division, e.g. 90500
        // becomes 90, so any fraction of a second is dropped.
        sendMessageToDevice(builder.addOption("position", val / 1000).build());
    }

    @Override
    public void setAudioStreamIndex(int idx) {

    }

    @Override
    public void setCallback(Playback.Callback callback) {
        // A non-null callback starts the receiver volume listener and a null one stops it. The
        // callback itself is stored even when no controller exists.
        if (playbackController != null) {
            if (callback != null)
                playbackController.startVolumeListener(volumeChangedListener);
            else
                playbackController.stopVolumeListener();
        }
        this.mCallback = callback;
    }

    @Override
    public void setPlaybackRate(float val) {

    }

    @Override
    public void setRepeatMode(String repeatMode) {

    }

    @Override
    public void setShouldReportEvents(boolean val) {

    }

    @Override
    public void setShuffleOn(boolean val) {

    }

    @Override
    public void setSubtitleOffset(long val) {

    }

    @Override
    public void setSubtitleStreamIndex(int idx) {

    }

    @Override
    public void setVideoAspectRatio(String val) {

    }

    @Override
    public void setVideoOutputEnabled(boolean val) {

    }

    @Override
    public void skipToIndex(int val) {

    }

    @Override
    public void stop(boolean val) {
        // Sends the same Stop command whatever the flag is.
        sendMessageToDevice("Stop");
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public void unPause() {
        sendMessageToDevice("Unpause");
    }

    private class RemoteVolumeProvider extends VolumeProviderCompat {
        public RemoteVolumeProvider(
                                    int controlType,
                                    int maxVolume,
                                    int currentVolume) {
            super(controlType, maxVolume, currentVolume);
        }

        /**
         * Updates only the value the provider reports locally, and nothing is sent to the
         * receiver.
         */
        private void setCurrentVolumeInternal(int newVolume) {
            logger.Info("RemotePlayback VolumeProvider.setCurrentVolumeInternal %s", String.valueOf(newVolume));
            setCurrentVolume(newVolume);
        }

        @Override
        public void onAdjustVolume(int direction) {
            logger.Info("RemotePlayback VolumeProvider.onAdjustVolume %s", String.valueOf(direction));
            // Without a controller the key press is logged and ignored.
            if (playbackController == null)
                return;
            // VolumeProviderCompat passes ADJUST_LOWER, ADJUST_SAME or ADJUST_RAISE as direction.
            // ADJUST_SAME and any other value are ignored.
            if (direction == AudioManager.ADJUST_RAISE)
                playbackController.volumeUp();
            else if (direction == AudioManager.ADJUST_LOWER)
                playbackController.volumeDown();
        }

        @Override
        public void onSetVolumeTo(int volume) {
            logger.Info("RemotePlayback VolumeProvider.onSetVolumeTo %s", String.valueOf(volume));
            if (playbackController == null) return;
            // The requested level goes to the receiver first, and then the local value is set so
            // the system volume UI shows it at once instead of waiting for the receiver's change
            // report.
            playbackController.setReceiverVolume(volume);
            setCurrentVolumeInternal(volume);
        }
    }
}
