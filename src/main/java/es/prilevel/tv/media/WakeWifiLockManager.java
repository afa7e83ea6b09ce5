/*
 * Holds one Wi-Fi lock and one partial wake lock for media playback, each created on its first
 * acquire and reused afterwards. Neither lock is reference counted, so repeated acquire calls are
 * undone by a single release. Failures are logged rather than thrown. If a system service is
 * missing, the matching acquire method does nothing.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import es.prilevel.tv.model.logging.ILogger;

class WakeWifiLockManager {

    private final Context context;
    private final PowerManager powerManager;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private final WifiManager wifiManager;
    private final ILogger logger;

    public WakeWifiLockManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
        // Both services come from the application context, and either may be null, which the
        // acquire methods check.
        this.powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void acquireNetworkLock(){
        if (wifiManager == null) {
            return;
        }

        try {
            logger.Info("Acquiring network lock");

            if (wifiLock == null) {
                // High-performance mode keeps Wi-Fi fully active while the lock is held.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "emby:MediaService");
                wifiLock.setReferenceCounted(false);
            }

            wifiLock.acquire();
        } catch (Exception ex) {
            logger.ErrorException("Error acquiring network lock", ex);
        }
    }

    public void acquireWakeLock() {
        if (powerManager == null) {
            return;
        }

        try {
            logger.Info("Acquiring partial wake lock");

            if (wakeLock == null) {

                String androidTag = "emby:MediaService";
                // On API 23 and later, when the manufacturer string is exactly Huawei, the tag
                // AudioMix is used instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.MANUFACTURER.equals("Huawei")) {
                    androidTag = "AudioMix";
                }

                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, androidTag);
                wakeLock.setReferenceCounted(false);
            }

            // Acquired without a timeout, so it stays held until releaseWakeLock is called.
            wakeLock.acquire();

        } catch (Exception ex) {
            logger.ErrorException("Error acquiring wake lock", ex);
        }
    }

    public void releaseNetworkLock() {
        try {
            // Releasing before any acquire does nothing because the lock is still null; after a
            // release the lock object is kept for reuse.
            if (wifiLock != null) {
                logger.Info("Releasing network lock");
                wifiLock.release();
            }
        }
        catch (Exception e) {
            logger.ErrorException("Error releasing network lock", e);
        }
    }

    public void releaseWakeLock() {
        try
        {
            if (wakeLock != null)
            {
                logger.Info("Releasing wake lock");
                wakeLock.release();
            }
        }
        catch (Exception ex)
        {
            logger.ErrorException("Error releasing wake lock", ex);
        }
    }
}
