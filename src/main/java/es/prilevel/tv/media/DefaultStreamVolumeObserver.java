/*
 * Reports the music stream volume as a percentage to a subclass. start() registers a content
 * observer on the system settings URI, including descendants, and runs an initial check. Each
 * settings change rereads the stream volume and calls onVolumeChanged only when the raw volume
 * differs from the last one seen. stop() unregisters the observer and resets the last volume to
 * -1, so the next start() always reports.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public abstract class DefaultStreamVolumeObserver {

	private int lastStreamVolume;
	private final AudioManager audioManager;
	private final Context context;

	public DefaultStreamVolumeObserver(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.lastStreamVolume = -1;
	}

	/**
	 * new Handler() binds to the constructing thread's Looper, so the constructor needs a Looper
	 * thread, and onChange is delivered there.
	 */
	private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			updateVolumeAndNotifyIfChanged();
		}
	};

	private int getStreamVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void updateVolumeAndNotifyIfChanged() {
		int currentStreamVolume = getStreamVolume();
		// Compares raw volume steps rather than percentages, so every step change is reported.
		if (lastStreamVolume != currentStreamVolume) {
			this.lastStreamVolume = currentStreamVolume;

			float ratio = 100f / getMaxVolume();
			// With a maximum of 15, volume 7 gives 7 * 6.667 = 46.7, rounded to 47; the maximum
			// passed is always 100 because the value is a percentage.
			int volumePercent = Math.round(currentStreamVolume * ratio);

			onVolumeChanged(volumePercent, 100);
		}
	}
	
	public final int getMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public final int getVolume(){

		float ratio = 100f / getMaxVolume();
		return Math.round(getStreamVolume() * ratio);
	}
	
	public abstract void onVolumeChanged(int newVolume, int maxVolume);

	public final void start() {
		Context appContext = context.getApplicationContext();
		appContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);
		updateVolumeAndNotifyIfChanged();
	}

	public final void stop() {
		Context appContext = context.getApplicationContext();
		appContext.getContentResolver().unregisterContentObserver(contentObserver);
		lastStreamVolume = -1;
	}

}
