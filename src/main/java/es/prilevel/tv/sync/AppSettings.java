/*
 * Reads and writes settings in the private "Sync" shared preferences, and several accessors are
 * exposed to JavaScript. Some flags are stored as strings and parsed with Boolean.valueOf, while
 * others are real booleans. A key must therefore be read with the type it was written with, since
 * SharedPreferences throws ClassCastException on a mismatch. Numeric settings fall back to
 * defaults when the stored text does not parse. set also broadcasts changes to the camera upload
 * server list, sending both the old and the new list.
 */
package es.prilevel.tv.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.media.SubtitleStyles;
import es.prilevel.tv.model.serialization.IJsonSerializer;

public class AppSettings {
    private SharedPreferences syncPreferences;
    private LocalBroadcastManager broadcastManager;
    private IJsonSerializer jsonSerializer;
    private ILogger logger;

    /**
     * Static, so it can run without building the serializer, broadcast manager and logger. It
     * reads the same string-typed key that the instance getters use.
     */
    public static Boolean getEnableLogging(Context context) {
        SharedPreferences syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
        return Boolean.valueOf(syncPreferences.getString("enableLogging", "false"));
    }

    public AppSettings(Context context) {
        syncPreferences = context.getSharedPreferences("Sync", Context.MODE_PRIVATE);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        jsonSerializer = new GsonJsonSerializer();
        logger = AppLogger.getLogger(context);
    }

    @JavascriptInterface
    public void clearSyncPath() {
        syncPreferences.edit().remove("syncPath").apply();
    }

    /**
     * Moves a value left in the default preferences into the sync preferences, then returns the
     * sync value, or "" if there is none. A null context skips the move.
     */
    public String getAcceptedCertificates(Context context) {
        if (context != null) {
            SharedPreferences userPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String oldValue = userPreferences.getString("acurls1", null);
            if (oldValue != null) {
                // Move the certificates from the default preferences into the sync preferences
                syncPreferences.edit().putString("acurls1", oldValue).commit();
                userPreferences.edit().putString("acurls1", null).apply();
            }
        }
        return syncPreferences.getString("acurls1", "");
    }

    public String getBackgroundVideoEnabled() {
        return syncPreferences.getString("backgroundVideo", null);
    }

    /**
     * Folders are joined by "||", so "a||b" gives ["a", "b"]. An empty value returns an empty
     * array, because splitting "" would give [""].
     */
    public String[] getCameraUploadFolders() {
        String result = syncPreferences.getString("cameraUploadFolders", "");
        if (result.isEmpty())
            return new String[0];
        return result.split("\\|\\|");
    }

    public Boolean getCameraUploadOnlyOnWifi() {
        return Boolean.valueOf(syncPreferences.getString("cameraUploadOnlyOnWifi", "true"));
    }

    public Boolean getCameraUploadProgressEnabled() {
        return syncPreferences.getBoolean("cameraUploadProgress", false);
    }

    /**
     * Comma-separated, so "s1,s2" gives two IDs. An empty or missing value gives an empty array.
     */
    public String[] getCameraUploadServers() {
        String result = syncPreferences.getString("cameraUploadServers", "");
        if (result.isEmpty())
            return new String[0];
        return result.split(",");
    }

    public Boolean getDownloadProgressEnabled() {
        return Boolean.valueOf(syncPreferences.getString("downloadProgressEnabled", "false"));
    }

    public Boolean getHasDownloaded() {
        return syncPreferences.getBoolean("hasDownloaded", false);
    }

    public boolean getHasRequestedNotificationPermission() {
        return syncPreferences.getBoolean("hasRequestedNotificationPermission", false);
    }

    public String getLastPlayedQueue() {
        return syncPreferences.getString("lastPlayedQueue", "");
    }

    public boolean getRefreshRateSwitchingEnabled() {
        return Boolean.valueOf(syncPreferences.getString("enableRefreshRateSwitching", "false"));
    }

    public boolean getResolutionSwitchingEnabled() {
        return Boolean.valueOf(syncPreferences.getString("enableResolutionSwitching", "false"));
    }

    /**
     * Same comma format and empty-value rule as getCameraUploadServers.
     */
    public String[] getSaveStreamServers() {
        String result = syncPreferences.getString("saveStreamServers", "");
        if (result.isEmpty())
            return new String[0];
        return result.split(",");
    }

    /**
     * A missing key and a non-numeric value both yield 10000, because the default text and the
     * fallback match.
     */
    public long getSkipBackLength() {
        String value = syncPreferences.getString("skipBackLength", "10000");
        Long result = 10000L;

        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException ex) {
        }

        return result;
    }

    /**
     * Same parsing and fallback as getSkipBackLength, using its own key.
     */
    public long getSkipForwardLength() {
        String value = syncPreferences.getString("skipForwardLength", "10000");
        long result = 10000L;

        try {
            result = Long.parseLong(value);
        } catch (NumberFormatException ex) {
        }

        return result;
    }

    /**
     * Never returns null. A value that fails to deserialize is logged, and both failure and a null
     * result fall back to a default SubtitleStyles.
     */
    public SubtitleStyles getSubtitleStyles() {
        String stylesJson = syncPreferences.getString("localplayersubtitleappearance3", "");
        SubtitleStyles styles = null;
        try {
            styles = jsonSerializer.DeserializeFromString(stylesJson, SubtitleStyles.class);
        } catch (Exception e) {
            logger.ErrorException("Error deserializing subtitle styles", e);
        }

        if (styles == null) {
            styles = new SubtitleStyles();
        }

        return styles;
    }

    public Boolean getSyncActive() {
        return syncPreferences.getBoolean("syncActive", false);
    }

    @JavascriptInterface
    public Boolean getSyncOnlyOnWifi() {
        return syncPreferences.getBoolean("syncOnlyOnWifi", true);
    }

    @JavascriptInterface
    public String getSyncPath() {
        return syncPreferences.getString("syncPath", null);
    }

    @JavascriptInterface
    public Boolean getSyncWhenRoaming() {
        return syncPreferences.getBoolean("syncWhenRoaming", false);
    }

    /**
     * A missing key reads as "70.0". Empty or unparseable text also returns 70.
     */
    public float getThemeSongVolume() {
        String value = syncPreferences.getString("themeSongVolume", Float.toString(70));

        if (!TextUtils.isEmpty(value)) {
            try {
                return Float.parseFloat(value);
            } catch (Exception e) {
                return 70;
            }
        }

        return 70;
    }

    /**
     * The key is "premiere-" plus the id, so id "x" reads "premiere-x", stored as the string
     * "true" or "false".
     */
    public boolean hasPremiereStatus(String id) {
        String featureId = "premiere-" + id;
        return Boolean.parseBoolean(syncPreferences.getString(featureId, "false"));
    }

    @JavascriptInterface
    public void remove(String name) {
        syncPreferences.edit().remove(name).apply();
    }

    /**
     * The old value is read before the write so the broadcast can carry both lists. For example,
     * changing "a,b" to "a,c" sends ["a","b"] and ["a","c"]. A missing old value or a null new
     * value is sent as [""].
     */
    @JavascriptInterface
    public void set(String name, String value) {
        String oldValue = syncPreferences.getString(name, "");
        // Always stores a string. The key is therefore readable only through getString, even if a
        // getter for that key uses getBoolean.
        syncPreferences.edit().putString(name, value).apply();

        if ("cameraUploadServers".equals(name)) {
            Intent broadcastIntent = new Intent("es.prilevel.tv.ACTION_CAMERA_UPLOAD_CHANGED");
            broadcastIntent.putExtra("oldValue", oldValue.split(","));
            broadcastIntent.putExtra("newValue", (value == null ? "" : value).split(","));
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    public void setAcceptedCertificates(String value) {
        syncPreferences.edit().putString("acurls1", value).apply();
    }

    @JavascriptInterface
    public void setCameraUploadProgressEnabled(boolean value) {
        syncPreferences.edit().putBoolean("cameraUploadProgress", value).apply();
    }

    public void setHasDownloaded(boolean value) {
        syncPreferences.edit().putBoolean("hasDownloaded", value).apply();
    }

    public void setHasRequestedNotificationPermission(boolean value) {
        syncPreferences.edit().putBoolean("hasRequestedNotificationPermission", value).apply();
    }

    public void setLastPlayedQueue(String value) {
        syncPreferences.edit().putString("lastPlayedQueue", value).apply();
    }

    @JavascriptInterface
    public void setRefreshRateSwitchingEnabled(boolean value) {
        // Stored as a string, as read by getRefreshRateSwitchingEnabled
        syncPreferences.edit().putString("enableRefreshRateSwitching", Boolean.toString(value)).apply();
    }

    /**
     * Stored as a boolean, matching getSyncActive.
     */
    public void setSyncActive(boolean syncActive) {
        syncPreferences.edit().putBoolean("syncActive", syncActive).apply();
    }

    @JavascriptInterface
    public void setSyncOnlyOnWifi(boolean value) {
        syncPreferences.edit().putBoolean("syncOnlyOnWifi", value).apply();
    }

    @JavascriptInterface
    public void setSyncPath(String path) {
        syncPreferences.edit().putString("syncPath", path).apply();
    }

    @JavascriptInterface
    public void setSyncWhenRoaming(boolean value) {
        syncPreferences.edit().putBoolean("syncWhenRoaming", value).apply();
    }
}
