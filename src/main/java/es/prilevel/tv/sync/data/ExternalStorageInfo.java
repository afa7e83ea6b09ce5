/*
 * Holds the path of one writable external storage folder and whether it is removable, exposed to
 * the page's script through @JavascriptInterface getters.
 */
package es.prilevel.tv.sync.data;

import android.webkit.JavascriptInterface;

/**
 * One writable external storage folder, as the page reads it.
 */
public class ExternalStorageInfo {
    private final String Path;
    private final boolean IsRemovable;

    public ExternalStorageInfo(String path, boolean isRemovable) {
        Path = path;
        IsRemovable = isRemovable;
    }

    @JavascriptInterface
    public String getPath() {
        return Path;
    }

    @JavascriptInterface
    public boolean getIsRemovable() {
        return IsRemovable;
    }
}
