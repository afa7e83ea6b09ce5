/*
 * Robolectric tests of the AndroidAppHost bridge that the page reaches by name. Each test first
 * sets device state through Robolectric shadows and then starts the app through AppRule, so the
 * host reads that state. The tests cover the app and device description, the TV layout, the bar
 * icon colours, listing, reading and sharing logs, and listing writable storage.
 */
package es.prilevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.logging.SimpleLogger;
import es.prilevel.tv.sync.data.ExternalStorageInfoList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AndroidAppHostTest {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void describesAppAndDevice() {
        Context context = RuntimeEnvironment.getApplication();
        // AppRule.before has already stored its own device id, and this overwrites it before start
        // so that getDeviceId can be checked against "abc123".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, "Living room");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // 25000 kbps of downstream bandwidth must read back as 25.0, so getDownlink reports the
        // link in thousands of kbps.
        shadowOf(capabilities).setLinkDownstreamBandwidthKbps(25000);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        app.start();
        AndroidAppHost host = app.bridge("AndroidAppHost");

        assertEquals(AndroidAppHost.AppName, host.getAppName());
        assertEquals("1.0", host.getAppVersion());
        assertEquals("abc123", host.getDeviceId());
        assertEquals("Living room", host.getDeviceName());
        assertEquals(35, host.getSDKVersion());
        assertEquals(25.0, host.getDownlink(), 0.001);
        assertTrue(host.hasCamera());
        assertFalse(host.supportsSpeechRecognition());
        assertTrue(host.supportsSync());
        assertTrue(host.supportsPlayStore());
        assertTrue(host.supportsDisplayModeSwitching());
        // The UI mode is left at its default and not set to television, so the host sees a non-TV
        // device: it has no default layout and allows the backdrop filter.
        assertFalse(host.isTvDevice());
        assertNull(host.getDefaultLayout());
        assertTrue(host.allowBackdropFilter());
    }

    @Test
    public void tvLayoutAndNoBackdropOnTv() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before start, so that the host sees television mode from the first time it asks.
        shadowOf((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);

        app.start();
        AndroidAppHost host = app.bridge("AndroidAppHost");

        assertTrue(host.isTvDevice());
        assertEquals("tv", host.getDefaultLayout());
        assertFalse(host.allowBackdropFilter());
    }

    @Test
    public void barIconColours() {
        MainActivity activity = app.start();
        AndroidAppHost host = app.bridge("AndroidAppHost");
        View decor = activity.getWindow().getDecorView();

        // "Dark" and "dark" both turn on the light-bar flags, which shows the value is matched
        // without regard to case and that a dark foreground means a light bar.
        host.setStatusBarForegroundColor("Dark");
        host.setNavigationBarForegroundColor("dark");
        // Called only to run what the bridge posted to the main thread; the script it returns is
        // not used.
        app.lastJs();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);

        // "light", and a colour string such as "#fff", must clear both light-bar flags again.
        host.setStatusBarForegroundColor("light");
        host.setNavigationBarForegroundColor("#fff");
        app.lastJs();
        assertEquals(0, decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }

    @Test
    public void logsListedReadAndShared() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Logging is switched on in the "Sync" preferences before the app starts, so the logger
        // writes to a file.
        context.getSharedPreferences("Sync", Context.MODE_PRIVATE).edit().putString("enableLogging", "true").commit();
        MainActivity activity = app.start();
        AndroidAppHost host = app.bridge("AndroidAppHost");

        AppLogger.getLogger(activity).Info("line %d", 42);
        String name = null;
        for (int i = 0; i < 100 && (name == null || !String.valueOf(host.getLogLines(name)).contains("line 42")); i++) {
            Thread.sleep(20);
            String files = host.getLogFiles();
            name = files.contains("\"Name\":\"") ? files.split("\"Name\":\"")[1].split("\"")[0] : null;
        }
        assertTrue(host.getLogLines(name).contains("line 42"));

        host.shareLog(name);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share intent arrives wrapped in a chooser, which carries it as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://es.prilevel.tv.LogProvider/logs/" + name, uri.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Names that carry a path, "logs/" or "../", are refused: reading returns null and sharing
        // starts no activity.
        assertNull(host.getLogLines("logs/" + name));
        host.shareLog("../" + name);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A device without shared storage keeps its log among the app's private files.
        AppLogger.Current = null;
        Context noSharedStorage = new ContextWrapper(activity) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        AppLogger.getLogger(noSharedStorage).Info("line %d", 43);
        File log = new File(((SimpleLogger) AppLogger.Current).logFilePath);
        // Polls for up to 2 s until the background writer has put something in the file.
        for (int i = 0; i < 100 && log.length() == 0; i++) {
            Thread.sleep(20);
        }
        String current = AppLogger.getLogFiles(noSharedStorage).get(0).getName();
        assertTrue(AppLogger.getLogLines(noSharedStorage, current).toString().contains("line 43"));
    }

    @Test
    public void writableStorageListed() {
        // The device's storage: one mounted volume.
        ShadowEnvironment.setExternalStorageState(RuntimeEnvironment.getApplication().getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        app.start();
        AndroidAppHost host = app.bridge("AndroidAppHost");

        ExternalStorageInfoList dirs = host.getWritableExternalStorageDirs();

        assertEquals(1, dirs.size());
        assertEquals(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath(), dirs.get(0).getPath());
    }
}
