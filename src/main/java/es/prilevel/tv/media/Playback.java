package es.prilevel.tv.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.Surface;

import java.util.List;

/**
 * Interface representing either local or remote playback.
 */
public interface Playback {

    void setCallback(Callback callback);

    
    void onConfigurationChanged();


    boolean isPlaying();
    boolean isPaused();
    int getState();

    int getCurrentPlaylistIndex();

    /**
     * Get the current {@link android.media.session.PlaybackState#getPosition()}
     */
    long getCurrentStreamPosition();

    /**
     * Set the rate at which playback occurs.
     */
    void setPlaybackRate(float rate);

    /**
     * Queries whether the player has the specified media item.
     */
    boolean hasMedia(String mediaId);

    void setShouldReportEvents(boolean doReport);

    List<MediaMetadataCompat> getPlaylist();

    void setRepeatMode(String modeName);
    void setShuffleOn(boolean shuffleOn);

    MediaMetadataCompat getCurrentItem();

    /**
     * Plays a single item starting at startPositionMs. The Bundle carries the shuffle and repeat
     * settings for this request.
     */
    void play(MediaMetadataCompat track, long startPositionMs, Bundle shuffleRepeatMode);
    /**
     * startIndex picks which entry of queue plays first.
     */
    void play(List<MediaMetadataCompat> queue, int startIndex, Bundle shuffleRepeatMode);

    void nextTrack();
    void prevTrack();
    void playPause();
    void unPause();
    void pause();
    void stop(boolean notifyListeners);
    void rewind();
    void fastForward();
    void seekTo(long positionMs);
    void seekRelative(long incrementMs);

    void queueItems(List<MediaMetadataCompat> items);
    void queueItemsNext(List<MediaMetadataCompat> items);
    void movePlaylistItem(int index, int newIndex);

    void removePlaylistItem(int index);
    void skipToIndex(int index);
    
    void setVideoAspectRatio(String aspectRatio);


    void attachSurface(Surface surface);
    void detachSurface();
    void setVideoOutputEnabled(boolean enabled);
    void destroyPlayer();

	void destroyPlayer(Runnable stopCallback);
	
	void surfaceChanged(int format, int width, int height);

	
	/**
	 * The default does nothing, so only implementations that react to display mode changes need to
	 * override it.
	 */
	default void displayModeChanged() {
        // NOOP
    }

    /**
     * An interface for listening for Playback events
     */
    interface Callback {
        /**
         * On current music completed.
         */
        @SuppressWarnings("UnusedParameters")
        void onCompletion(MediaMetadataCompat finalItem, PlayQueueState playQueueState);

        /**
         * on Playback status changed.
         */
        void onPlaybackStatusChanged(int state);

        /**
         * @param error to be added to the PlaybackState
         */
        void onPlaybackStatusChanged(int state, String error);

        /**
         * Update the session's metadata.
         */
        void onMetadataChanged(MediaMetadataCompat metadata);

        void onQueueChanged(List<MediaMetadataCompat> playlist);
        void onShuffleModeChanged(boolean shuffleOn);
    }

    /**
     * Adds incrementMs to the current subtitle offset, whereas setSubtitleOffset replaces the offset
     * outright.
     */
    void incrementSubtitleOffset(long incrementMs);

    void setSubtitleOffset(long ms);

	void setAudioStreamIndex(int index);

	void setSubtitleStreamIndex(int index);
}
