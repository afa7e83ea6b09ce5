/*
 * Implements the playback interface for a player that is controlled remotely. Transport actions
 * become named commands passed to the UI messenger, while seeking and setting the volume are sent
 * as JavaScript snippets through its sendMessage channel. Local state is limited to a stored
 * position, a last state and a lazily created volume provider. Queries about items, playlists and
 * play status return fixed empty or false values. Volume key presses reach the remote side through
 * the inner volume provider, whose handlers log each request and then call the messenger held by
 * the outer instance.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;

import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class RemotePlaybackDefault implements RemotePlayback {

    /**
     * Created on the first call to getVolumeProvider and reused afterwards, so every caller gets
     * the same provider instance.
     */
    private RemoteVolumeProvider remoteVolumeProvider;

    private long mPositionMs;
    /**
     * Starts as STATE_NONE and is the value getState reports.
     */
    private int mLastState = PlaybackStateCompat.STATE_NONE;

    private ILogger logger;
    private Playback.Callback mCallback;
    private MediaService.UIMessenger messenger;
    private Context context;

    public RemotePlaybackDefault(Context context, MediaService.UIMessenger messenger, ILogger logger){
        this.context = context;
        this.messenger = messenger;
        this.logger = logger;
    }

    /**
     * Creates the provider lazily with absolute volume control, a maximum of 100 and a starting
     * level of 100, so the session shows full volume until onSetVolumeTo changes it.
     */
    private void initVolumeProvider() {
        if (remoteVolumeProvider == null) {
            remoteVolumeProvider = new RemoteVolumeProvider(VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 100, 100);
        }
    }

    @Override
    public void attachSurface(Surface surface) {

    }

    @Override
    public void destroyPlayer() {

    }

    @Override
    public void destroyPlayer(Runnable onPlayerDestroyed) {

    }

    @Override
    public void detachSurface() {
    }

    @Override
    public void fastForward() {
        // Each transport method maps to one fixed command string; the remote end acts on it and
        // nothing is tracked locally.
        messenger.sendCommand("fastforward");
    }

    @Override
    public MediaMetadataCompat getCurrentItem() {
        // Returns a new, empty metadata object on every call rather than null.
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
        // Returns a new empty list on each call, so changes a caller makes to it are not kept.
        return new ArrayList<MediaMetadataCompat>();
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
    public boolean hasMedia(String mediaId) {
        return false;
    }

    @Override
    public void incrementSubtitleOffset(long incrementMs) {

    }

    @Override
    public boolean isPaused() {
        // Fixed answer, as is isPlaying, whatever the remote side is doing.
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void movePlaylistItem(int indexToMove, int newIndex) {

    }

    @Override
    public void nextTrack() {
        messenger.sendCommand("nexttrack");
    }

    @Override
    public void onConfigurationChanged() {

    }

    @Override
    public void pause() {
        messenger.sendCommand("pause");
    }

    @Override
    public void play(MediaMetadataCompat media, long position, Bundle options) {

    }

    @Override
    public void play(List<MediaMetadataCompat> items, int startingIndex, Bundle options) {

    }

    @Override
    public void playPause() {
        messenger.sendCommand("playpause");
    }

    @Override
    public void prevTrack() {
        messenger.sendCommand("previoustrack");
    }

    @Override
    public void queueItems(List<MediaMetadataCompat> items) {

    }

    @Override
    public void queueItemsNext(List<MediaMetadataCompat> items) {

    }

    @Override
    public void removePlaylistItem(int playlistIndex) {

    }

    @Override
    public void reportPlayback(Intent intent) {

    }

    @Override
    public void reportPlaybackStopped() {

    }

    @Override
    public void rewind() {
        messenger.sendCommand("rewind");
    }

    @Override
    public void seekRelative(long offset) {

    }

    @Override
    public void seekTo(long position) {
        // The position is multiplied by 10000 before being written into the script, e.g.
        // seekTo(2500) sends playbackManager.seek(25000000).
        String requireJs = "require(['playbackManager'], function(playbackManager) {playbackManager.seek(" + position * 10000L + ");});";
        messenger.sendMessage(requireJs);
    }

    @Override
    public void setAudioStreamIndex(int index) {

    }

    @Override
    public void setCallback(Playback.Callback callback) {
        mCallback = callback;
    }

    @Override
    public void setPlaybackRate(float playbackRate) {

    }

    @Override
    public void setRepeatMode(String repeatMode) {

    }

    @Override
    public void setShouldReportEvents(boolean shouldReportPlaybackEvents) {

    }

    @Override
    public void setShuffleOn(boolean enabled) {

    }

    @Override
    public void setSubtitleOffset(long offsetMs) {

    }

    @Override
    public void setSubtitleStreamIndex(int index) {

    }

    @Override
    public void setVideoAspectRatio(String aspectRatio) {

    }

    @Override
    public void setVideoOutputEnabled(boolean enabled) {

    }

    @Override
    public void skipToIndex(int index) {

    }

    @Override
    public void stop(boolean destroyPlayer) {
        // The destroyPlayer flag is ignored; only the stop command is sent.
        messenger.sendCommand("stop");
    }

    @Override
    public void surfaceChanged(int format, int width, int height) {

    }

    @Override
    public void unPause() {
        // Resuming sends play rather than playpause, so it cannot toggle the remote side into
        // pause.
        messenger.sendCommand("play");
    }

    /**
     * Inner non-static class, so its handlers can use the outer logger and messenger.
     */
    private class RemoteVolumeProvider extends VolumeProviderCompat {

        public RemoteVolumeProvider(int volumeControl, int maxVolume, int currentVolume) {
            super(volumeControl, maxVolume, currentVolume);
        }

        private void setCurrentVolumeInternal(int volume) {
            logger.Info("RemotePlayback VolumeProvider.setCurrentVolumeInternal %s", String.valueOf(volume));
            // Updates the level the provider reports to the media session.
            setCurrentVolume(volume);
        }

        @Override
        public void onAdjustVolume(int direction) {
            logger.Info("RemotePlayback VolumeProvider.onAdjustVolume %s", String.valueOf(direction));
            // ADJUST_LOWER and ADJUST_RAISE map to single volume steps on the remote side.
            // ADJUST_SAME and any other value send nothing. The local current volume is left
            // unchanged here.
            switch (direction) {
                case AudioManager.ADJUST_LOWER:
                    messenger.sendCommand("volumedown");
                    break;
                case AudioManager.ADJUST_SAME:
                    return;
                case AudioManager.ADJUST_RAISE:
                    messenger.sendCommand("volumeup");
                    break;
            }
        }

        @Override
        public void onSetVolumeTo(int volume) {

            logger.Info("RemotePlayback VolumeProvider.onSetVolumeTo %s", String.valueOf(volume));

            // The requested level, 0 to 100 given the provider's maximum, is inserted into the
            // script, e.g. 40 gives playbackManager.setVolume(40).
            String script = "require(['playbackManager'], function(playbackManager){playbackManager.setVolume(" + String.valueOf(volume) + ");});";
            messenger.sendMessage(script);

            // Set after the script is sent, so the reported level follows the request without
            // waiting for the remote side to confirm it.
            setCurrentVolumeInternal(volume);
        }
    }
}
