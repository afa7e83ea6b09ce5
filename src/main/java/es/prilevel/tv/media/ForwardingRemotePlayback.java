/*
 * Presents a single RemotePlayback that forwards almost every call to whichever of two backends is
 * current. Both a RemotePlaybackDefault and a RemotePlaybackChromecast are built up front, and the
 * default one is selected until setPlayback switches it. State and position are not read from the
 * backend; they are cached from reportPlayback and reportPlaybackStopped and returned from that
 * cache. The callback is handed only to the current backend, and setPlayback does not move it, so
 * setCallback has to be called again after a switch.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;

import androidx.media.VolumeProviderCompat;

import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.chromecast.RemotePlaybackChromecast;
import es.prilevel.tv.model.logging.ILogger;

import java.util.List;

public class ForwardingRemotePlayback implements RemotePlayback {
	private final RemotePlaybackDefault defaultRemotePlayer;
	private final RemotePlaybackChromecast chromecastPlayer;
	/**
	 * The current delegate; it is always one of the two final backends, never null.
	 */
	private RemotePlayback player;

	private Playback.Callback callback;
	/**
	 * Starts at -1, so the first volume reported while a callback is set is pushed to the volume
	 * provider unless it is also -1.
	 */
	private int mLastVolume = -1;
	private int mLastState = PlaybackStateCompat.STATE_NONE;
	private long mPositionMs = 0;

	public ForwardingRemotePlayback(Context context, ILogger logger, MediaService.UIMessenger uiMessenger,
			ConnectionManager connectionManager) {
		// Both backends receive the application context rather than the caller's context.
		defaultRemotePlayer = new RemotePlaybackDefault(context.getApplicationContext(), uiMessenger, logger);
		chromecastPlayer = new RemotePlaybackChromecast(context.getApplicationContext(), logger, uiMessenger,
				connectionManager);

		player = defaultRemotePlayer;
	}

	@Override
	public void attachSurface(Surface surface) {
		player.attachSurface(surface);
	}

	@Override
	public void destroyPlayer() {
		player.destroyPlayer();
	}

	@Override
	public void destroyPlayer(Runnable onDestroy) {
		player.destroyPlayer(onDestroy);
	}

	@Override
	public void detachSurface() {
		player.detachSurface();
	}

	@Override
	public void fastForward() {
		player.fastForward();
	}

	@Override
	public MediaMetadataCompat getCurrentItem() {
		return player.getCurrentItem();
	}

	@Override
	public int getCurrentPlaylistIndex() {
		return player.getCurrentPlaylistIndex();
	}

	@Override
	public long getCurrentStreamPosition() {
		// Returns the cached position from the last reportPlayback, which reportPlaybackStopped
		// does not clear.
		return mPositionMs;
	}

	@Override
	public List<MediaMetadataCompat> getPlaylist() {
		return player.getPlaylist();
	}

	@Override
	public int getState() {
		return mLastState;
	}

	@Override
	public VolumeProviderCompat getVolumeProvider() {
		return player.getVolumeProvider();
	}

	@Override
	public boolean hasMedia(String id) {
		return player.hasMedia(id);
	}

	@Override
	public void incrementSubtitleOffset(long deltaMs) {
		player.incrementSubtitleOffset(deltaMs);
	}

	@Override
	public boolean isPaused() {
		return player.isPaused();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void movePlaylistItem(int from, int to) {
		player.movePlaylistItem(from, to);
	}

	@Override
	public void nextTrack() {
		player.nextTrack();
	}

	@Override
	public void onConfigurationChanged() {
		player.onConfigurationChanged();
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void play(MediaMetadataCompat item, long startPositionMs, Bundle options) {
		player.play(item, startPositionMs, options);
	}

	@Override
	public void play(List<MediaMetadataCompat> items, int startIndex, Bundle options) {
		player.play(items, startIndex, options);
	}

	@Override
	public void playPause() {
		player.playPause();
	}

	@Override
	public void prevTrack() {
		player.prevTrack();
	}

	@Override
	public void queueItems(List<MediaMetadataCompat> items) {
		player.queueItems(items);
	}

	@Override
	public void queueItemsNext(List<MediaMetadataCompat> items) {
		player.queueItemsNext(items);
	}

	@Override
	public void removePlaylistItem(int position) {
		player.removePlaylistItem(position);
	}

	@Override
	public void reportPlayback(Intent intent) {
		// Missing extras default to playing at position 0.
		boolean isPaused = intent.getBooleanExtra("isPaused", false);
		int position = intent.getIntExtra("position", 0);

		mPositionMs = position;
		mLastState = isPaused ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_PLAYING;
		// State and position are cached regardless, but volume is synced only while a callback is
		// set. Without one, mLastVolume stays unchanged, so a volume that arrives before a
		// callback is set is applied only by a later report that still carries it.
		if (callback != null) {
			callback.onPlaybackStatusChanged(mLastState);

			int volume = intent.getIntExtra("volume", 0);
			if (volume != mLastVolume) {
				mLastVolume = volume;
				// mLastVolume is shared across backend switches, so a volume that is unchanged
				// after setPlayback is not pushed to the new backend's provider.
				player.getVolumeProvider().setCurrentVolume(volume);
			}
		}
		// The backend gets the same intent after this object's cache and callback are updated.
		player.reportPlayback(intent);
	}

	@Override
	public void reportPlaybackStopped() {
		// Only the state is reset; the cached position and volume are kept.
		mLastState = PlaybackStateCompat.STATE_NONE;
		if (callback != null) {
			callback.onPlaybackStatusChanged(mLastState);
		}
		player.reportPlaybackStopped();
	}

	@Override
	public void rewind() {
		player.rewind();
	}

	@Override
	public void seekRelative(long offset) {
		player.seekRelative(offset);
	}

	@Override
	public void seekTo(long position) {
		player.seekTo(position);
	}

	@Override
	public void setAudioStreamIndex(int index) {
		player.setAudioStreamIndex(index);
	}

	@Override
	public void setCallback(Playback.Callback callback) {
		this.callback = callback;
		// Clearing goes to both backends so neither keeps a stale callback, while a non-null
		// callback reaches only the current one.
		if (callback == null) {
			defaultRemotePlayer.setCallback(null);
			chromecastPlayer.setCallback(null);
		} else
			player.setCallback(callback);
	}

	@Override
	public void setPlaybackRate(float rate) {
		player.setPlaybackRate(rate);
	}

	@Override
	public void setRepeatMode(String repeatMode) {
		player.setRepeatMode(repeatMode);
	}

	@Override
	public void setShouldReportEvents(boolean shouldReportEvents) {
		player.setShouldReportEvents(shouldReportEvents);
	}

	@Override
	public void setShuffleOn(boolean shuffle) {
		player.setShuffleOn(shuffle);
	}

	@Override
	public void setSubtitleOffset(long offsetMs) {
		player.setSubtitleOffset(offsetMs);
	}

	@Override
	public void setSubtitleStreamIndex(int index) {
		player.setSubtitleStreamIndex(index);
	}

	@Override
	public void setVideoAspectRatio(String aspectRatio) {
		player.setVideoAspectRatio(aspectRatio);
	}

	@Override
	public void setVideoOutputEnabled(boolean enabled) {
		player.setVideoOutputEnabled(enabled);
	}

	@Override
	public void skipToIndex(int index) {
		player.skipToIndex(index);
	}

	@Override
	public void stop(boolean destroyPlayer) {
		player.stop(destroyPlayer);
	}

	@Override
	public void surfaceChanged(int format, int width, int height) {
		player.surfaceChanged(format, width, height);
	}

	@Override
	public void unPause() {
		player.unPause();
	}

	/**
	 * Looks up a backend without switching to it; a case-insensitive "chromecast" selects the
	 * Chromecast backend, and anything else, including null, selects the default.
	 */
	public Playback getPlayback(String currentPlayer) {
		if ("chromecast".equalsIgnoreCase(currentPlayer))
			return chromecastPlayer;
		else
			return defaultRemotePlayer;
	}

	/**
	 * Switching does not stop the previous backend, transfer the callback or reset the cached
	 * state, volume and position.
	 */
	public void setPlayback(String currentPlayer) {
		if ("chromecast".equalsIgnoreCase(currentPlayer))
			player = chromecastPlayer;
		else
			player = defaultRemotePlayer;

	}

}
