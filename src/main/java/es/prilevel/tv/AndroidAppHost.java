/*
 * Gives a WebView's script facts about the device and app, plus a few window actions, through the
 * @JavascriptInterface methods of an instance that holds a Context and a logger. The static
 * helpers do the actual lookups, such as the device-name fallback chain, TV detection and version
 * lookup, so Java code can call them without an instance. Each instance method passes its stored
 * context to those helpers. The bar-colour methods act only when the context is an Activity, and
 * shareLog casts it to MainActivity. Display-mode support is probed once and cached, and file
 * names coming from script are checked by isPlainFileName before they reach the log files.
 */
package es.prilevel.tv;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.media.Display.DisplayHelper;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.data.AndroidFileRepository;
import es.prilevel.tv.sync.data.ExternalStorageInfoList;

import java.io.File;

public class AndroidAppHost {
    public static String AppName = "Emby for Android";

    private ILogger logger;

    private Context mContext;

    /**
     * Boxed so that null means the value has not been probed yet. It is filled on the first
     * supportsDisplayModeSwitching call and reused after that.
     */
    private Boolean supportsDisplayModeSwitching;

    public AndroidAppHost(Context context, ILogger iLogger) {
        mContext = context;
        logger = iLogger;
    }

    public static boolean IsTensorDevice() {
        // Compares Build.DEVICE against five fixed prefixes. allowBackdropFilter reports false for
        // any device that matches.
        return android.os.Build.DEVICE.startsWith("oriole")
                || android.os.Build.DEVICE.startsWith("raven")
                || android.os.Build.DEVICE.startsWith("bluejay")
                || android.os.Build.DEVICE.startsWith("panther")
                || android.os.Build.DEVICE.startsWith("cheetah");
    }

    /**
     * Returns this package's versionName, or null when the package manager throws
     * NameNotFoundException.
     */
    public static String getAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Tries each source in order and returns the first one that is non-null and non-empty: Global
     * DEVICE_NAME, then System "device_name", System "bluetooth_name", Secure "device_name",
     * Secure "bluetooth_name", and finally Build.MODEL. An empty string counts as missing, so ""
     * moves on to the next source.
     */
    public static String getDeviceName(Context context) {
        String deviceName = "";

        // Settings.Global.DEVICE_NAME exists only from API 25 (N_MR1), so older devices start with
        // the System keys.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);

            if (null != deviceName && deviceName.length() > 0) {
                return deviceName;
            }
        }

        deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
        if (null != deviceName && deviceName.length() > 0) {
            return deviceName;
        }

        deviceName = Settings.System.getString(context.getContentResolver(), "bluetooth_name");
        if (null != deviceName && deviceName.length() > 0) {
            return deviceName;
        }

        // Only the Secure reads are wrapped. Any exception there is printed and the method falls
        // back to Build.MODEL.
        try {
            deviceName = Settings.Secure.getString(context.getContentResolver(), "device_name");
            if (null != deviceName && deviceName.length() > 0) {
                return deviceName;
            }

            deviceName = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
            if (null != deviceName && deviceName.length() > 0) {
                return deviceName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Build.MODEL;
    }

    public static boolean isAmazonDevice() {
        // A null model gives false instead of throwing.
        return (Build.MODEL != null && Build.MODEL.startsWith("AFT"));
    }

    public static boolean isArc() {
        // matches() must cover the whole string, and each side of the alternation needs at least
        // one character next to "cheets". So "x_cheets" and "cheets_x" match, while "cheets" on
        // its own does not.
        return (Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+"));
    }

    public static boolean isGoogleBuildFlavor() {
        return "google".toLowerCase().indexOf("google") != -1;
    }

    /**
     * Below API 23 the check asks the PackageManager for the television or leanback feature. From
     * API 23 on it asks whether the UiModeManager's current mode is television. When that check
     * says no or throws, the exception is logged and the manufacturer check below still runs.
     */
    public static boolean isTvDevice(Context context, ILogger logger) {
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {

                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                        (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK))) {
                    return true;
                }
            }
            else if (((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
        } catch (Exception ex) {
            logger.ErrorException("Error in isTvDevice", ex);
        }

        String manufacturer = Build.MANUFACTURER;
        // A manufacturer name containing this substring, in any case, counts as a TV even when the
        // system checks above said no.
        if (manufacturer != null && manufacturer.toLowerCase().indexOf("zidoo") != -1) {
            return true;
        }

        return false;
    }

    public static boolean supportsSyncStatic() {
        return isGoogleBuildFlavor();
    }

    @JavascriptInterface
    public boolean allowBackdropFilter() {
        // Reports false on TV devices and on devices matched by IsTensorDevice; every other device
        // gets true.
        if (isTvDevice()) {
            return false;
        }

        if (IsTensorDevice()) {
            return false;
        }

        return true;
    }

    @JavascriptInterface
    public String getAppName() {
        return AppName;
    }

    @JavascriptInterface
    public String getAppVersion() {
        return getAppVersion(mContext);
    }

    @JavascriptInterface
    public String getDefaultLayout() {
        // Returns "tv" only for TV devices and null for all others.
        if (isTvDevice()) {
            return "tv";
        }

        return null;
    }

    @JavascriptInterface
    public String getDeviceId() {
        return getDeviceId(mContext);
    }

    @JavascriptInterface
    public String getDeviceName() {
        String deviceName = getDeviceName(mContext);
        logger.Info("Device Name: %s", deviceName);
        return deviceName;
    }

    @JavascriptInterface
    public double getDownlink() {
        // Below API 23, and on any exception, the result is 0. An exception includes capabilities
        // coming back null, since the dereference then throws.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                ConnectivityManager cm =
                        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                // Converts Kbps to Mbps: for example, 25000 Kbps becomes 25.0.
                return (double) capabilities.getLinkDownstreamBandwidthKbps() / 1000;

            } catch (Exception e) {
                logger.ErrorException("Error in getDownlinkMax", e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    @JavascriptInterface
    public String getFcmToken() {
        // Reads the "fcmtoken" entry from the "App" preferences file, with MODE_MULTI_PROCESS. The
        // result is null when nothing was stored.
        SharedPreferences prefs = mContext.getSharedPreferences("App", Context.MODE_MULTI_PROCESS);
        return prefs.getString("fcmtoken", null);
    }

    @JavascriptInterface
    public String getLogFiles() {
        GsonJsonSerializer serializer = new GsonJsonSerializer();
        // Hands the logger's file list to script as a JSON string.
        return serializer.SerializeToString(AppLogger.getLogFiles(mContext));
    }

    @JavascriptInterface
    public String getLogLines(String name) {
        // Only bare file names reach AppLogger. Any other name returns null without touching a
        // file.
        if (!isPlainFileName(name)) {
            return null;
        }
        GsonJsonSerializer serializer = new GsonJsonSerializer();
        return serializer.SerializeToString(AppLogger.getLogLines(mContext, name));
    }

    @JavascriptInterface
    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public ExternalStorageInfoList getWritableExternalStorageDirs() {
        return AndroidFileRepository.getExternalStorageDirs(mContext);
    }

    @JavascriptInterface
    public boolean hasCamera() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @JavascriptInterface
    public boolean isTvDevice() {
        return isTvDevice(mContext, logger);
    }

    @JavascriptInterface
    public void setNavigationBarForegroundColor(final String color) {
        // Only an Activity has a window; for any other context the call does nothing.
        if (!(mContext instanceof Activity)) {
            return;
        }

        logger.Info("setNavigationBarForegroundColor %s", color);

        final Activity activity = ((Activity) mContext);
        // Bridge calls do not run on the UI thread, and the view flags must be changed there, so
        // the work is posted to it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    View decorView = activity.getWindow().getDecorView();

                    // This is a read-modify-write, so every other system UI flag is left as it
                    // was.
                    int uiOptions = decorView.getSystemUiVisibility();

                    // "dark", in any case, sets the light-navigation-bar flag, and any other value
                    // clears it. A null color throws inside run and is caught and logged below.
                    if (color.equalsIgnoreCase("dark")) {
                        uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    } else {
                        uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    }
                    decorView.setSystemUiVisibility(uiOptions);
                } catch (Exception ex) {
                    logger.ErrorException("Error in setNavigationBarForegroundColor", ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void setStatusBarForegroundColor(final String color) {
        // Uses the same Activity guard and UI-thread posting as setNavigationBarForegroundColor,
        // but applies them to the status-bar flag.
        if (!(mContext instanceof Activity)) {
            return;
        }

        logger.Info("setStatusBarForegroundColor %s", color);

        final Activity activity = ((Activity) mContext);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    View decorView = activity.getWindow().getDecorView();

                    int uiOptions = decorView.getSystemUiVisibility();

                    // "dark", in any case, sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, and anything else
                    // clears it. The other flags read from decorView are kept.
                    if (color.equalsIgnoreCase("dark")) {
                        uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    } else {
                        uiOptions &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }

                    decorView.setSystemUiVisibility(uiOptions);
                } catch (Exception ex) {
                    logger.ErrorException("Error in setStatusBarForegroundColor", ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void shareLog(String filename) {
        // A name that is not a bare file name returns silently, before any file or URI is built.
        if (!isPlainFileName(filename)) {
            return;
        }
        File logFile = AppLogger.getLogFile(mContext, filename);
        // getUriForFile turns the file into a content URI under this authority, and throws
        // IllegalArgumentException if the file lies outside that provider's configured paths. The
        // cast on the next line requires mContext to be a MainActivity.
        Uri uri = FileProvider.getUriForFile(mContext, "es.prilevel.tv.LogProvider", logFile);

        ((MainActivity) mContext).shareFile(uri, filename, "text/plain");
    }

    @JavascriptInterface
    public boolean supportsDisplayModeSwitching() {
        // The first call builds a DisplayHelper, loads its display modes, and then asks whether
        // switching is supported. The answer is stored, so later calls skip the probe.
        if (null == supportsDisplayModeSwitching) {
            DisplayHelper helper = new DisplayHelper(mContext, logger);
            helper.getDisplayModes();
            supportsDisplayModeSwitching = helper.supportsDisplayModeSwitching();
        }

        return supportsDisplayModeSwitching;
    }

    @JavascriptInterface
    public boolean supportsPlayStore() {
        return isGoogleBuildFlavor();
    }

    @JavascriptInterface
    public boolean supportsSpeechRecognition() {
        // Below API 23 this reports false without asking SpeechRecognizer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }

        return SpeechRecognizer.isRecognitionAvailable(mContext);
    }

    @JavascriptInterface
    public boolean supportsSync() {
        return supportsSyncStatic();
    }

    /**
     * Accepts a name only if it is non-null, non-empty, not "." or "..", has no '/' or '\\', and
     * equals its own File.getName(). For example, "app.log" passes, while "../app.log",
     * "logs/app.log" and null all fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && new File(name).getName().equals(name);
    }
}
