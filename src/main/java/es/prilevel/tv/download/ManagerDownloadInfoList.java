/*
 * An ArrayList of ManagerDownloadInfo whose get, isEmpty and size are re-declared only to carry
 * @JavascriptInterface, so WebView script can call them; their behaviour is that of ArrayList.
 */
package es.prilevel.tv.download;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class ManagerDownloadInfoList extends ArrayList<ManagerDownloadInfo> {
    @JavascriptInterface
    @Override
    public ManagerDownloadInfo get(int i) {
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
