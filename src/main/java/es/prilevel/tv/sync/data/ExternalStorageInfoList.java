/*
 * A list of storage entries whose get, isEmpty and size a WebView page's JavaScript can call when
 * the list reaches it.
 */
package es.prilevel.tv.sync.data;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class ExternalStorageInfoList extends ArrayList<ExternalStorageInfo> {
    /**
     * WebView exposes only annotated methods to JavaScript; each override adds just the
     * annotation.
     */
    @JavascriptInterface
    @Override
    public ExternalStorageInfo get(int i) {
        return super.get(i);
    }

    @JavascriptInterface
    @Override
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @JavascriptInterface
    @Override
    public int size() {
        return super.size();
    }
}
