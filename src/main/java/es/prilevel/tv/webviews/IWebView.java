/*
 * Abstracts the web view that the activity drives: its Android view, key handling, script bridge,
 * page loading, lifecycle, and current URL and certificate. NativeWebView implements it.
 */
package es.prilevel.tv.webviews;

import android.net.http.SslCertificate;
import android.view.KeyEvent;
import android.view.View;

public interface IWebView extends ISendJavaScript {
    View getView();
    boolean onDispatchKeyEvent(KeyEvent event);
    void addJavascriptInterface(Object object, String name);
    void loadUrl(final String url);
    void destroy();
    void onResume();
    String getURL();
    SslCertificate getCurrentCertificate();

    void sendJavascriptEvent(String name);
}
