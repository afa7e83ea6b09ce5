/*
 * Turns brightness broadcasts into a 0–100 value and reports changes to a subclass. After start()
 * registers a local broadcast receiver, each "VideoManager.BRIGHTNESS_CHANGED" intent supplies a
 * float that is scaled by 100. When that extra is absent, the system brightness setting, scaled
 * from 0–255, is used instead. The result is clamped, and onBrightnessChanged fires only when it
 * differs from the last reported value; stop() unregisters the receiver.
 */
package es.prilevel.tv.media;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class DefaultScreenBrightnessObserver {

	public static String LAST_BRIGHTNESS_VALUE = "DefaultScreenBrightnessObserver.LAST_BRIGHTNESS_VALUE";
	/**
	 * Sentinel used both as the default for a missing extra and as the initial last value, so the
	 * first clamped result (always 0–100) is always reported.
	 */
	public static int BRIGHTNESS_VALUE_INVALID = -1;

	private int lastScreenBrightness = BRIGHTNESS_VALUE_INVALID;
	private final Context context;

	public DefaultScreenBrightnessObserver(Context context) {
		this.context = context;
	}

	private final BroadcastReceiver brightnessChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"VideoManager.BRIGHTNESS_CHANGED".equals(action)) {
				return;
			}

			// A missing extra yields -1, which routes to the system-setting fallback.
			float brightnessValue = intent.getFloatExtra("VideoManager.BRIGHTNESS_VALUE_KEY", BRIGHTNESS_VALUE_INVALID);
			updateBrightnessAndNotifyIfChanged(brightnessValue);
		}
	};

	public void start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("VideoManager.BRIGHTNESS_CHANGED");
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
		bm.registerReceiver(brightnessChangedReceiver, filter);
	}

	public void stop() {
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
		bm.unregisterReceiver(brightnessChangedReceiver);
	}

	private ContentResolver contentResolver() {
		return context.getApplicationContext().getContentResolver();
	}

	private int getMaxSystemBrightness() {
		// The system setting is assumed to range 0–255 for scaling to a percentage.
		return 255;
	}

	private int getScaledSystemBrightness() {
		int maxSystemBrightness = getMaxSystemBrightness();
		int systemBrightness = Settings.System.getInt(contentResolver(), Settings.System.SCREEN_BRIGHTNESS,
				maxSystemBrightness);
		System.out.println(String.format("System brightness = %d", systemBrightness));
		// For example, a setting of 128 gives 128 * (100 / 255) = 50.2, rounded to 50; an
		// unreadable setting defaults to the maximum and gives 100.
		return Math.round((systemBrightness * (100f / maxSystemBrightness)));
	}

	private void updateBrightnessAndNotifyIfChanged(float newValue) {
		// -1 means no explicit value was sent, so fall back to the system setting
		if (newValue == BRIGHTNESS_VALUE_INVALID) {
			newValue = getScaledSystemBrightness();
		} else {
			// The broadcast value is treated as a 0–1 fraction, so 0.456 becomes 46; anything
			// outside that range is clamped on the next line.
			newValue = Math.round(newValue * 100);
		}

		newValue = Math.min(100, Math.max(0, newValue));
		if (lastScreenBrightness != newValue) {
			// The callback runs before the field is updated, so getLastScreenBrightness still
			// returns the previous value inside onBrightnessChanged.
			onBrightnessChanged((int) newValue);

			lastScreenBrightness = (int) newValue;
		}
	}

	public abstract void onBrightnessChanged(int newBrightnessValue);

	public final int getLastScreenBrightness() {
		return lastScreenBrightness;
	}

}
