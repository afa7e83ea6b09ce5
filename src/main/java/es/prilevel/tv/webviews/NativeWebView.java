/*
 * Builds and owns the app's WebView. It creates a MySystemWebView, adds it to fill the given
 * parent, applies its settings, and then forwards the IWebView calls to it. Key events come back
 * from the view through onDispatchKeyEvent to a WebViewKeyDispatcher. Scripts are posted to the
 * view's thread before they are evaluated, and page events are sent only after the first loadUrl
 * call.
 */
package es.prilevel.tv.webviews;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslCertificate;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import es.prilevel.tv.EmptyStringCallback;
import es.prilevel.tv.MainActivity;
import es.prilevel.tv.model.logging.ILogger;

public class NativeWebView implements IWebView {
    private WebView webView;
    private WebViewKeyDispatcher keyDispatcher;

    private boolean loaded;

    public NativeWebView(final Context context, final ILogger logger, MainActivity activity, final ViewGroup parent){

        // process user key events for native web view
        this.keyDispatcher = new WebViewKeyDispatcher(activity, this);

        // keyDispatcher is set before the view is built because the view routes key events back
        // into onDispatchKeyEvent, which reads it.
        this.webView = new MySystemWebView(context, logger, activity, this) ;
        // The addView call below replaces these FrameLayout params with ConstraintLayout ones;
        // both sets fill the parent.
        this.webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Add to the layout
        parent.addView(this.webView, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT));

        // Configure
        init();
    }


    private void initWebViewSettings ()
    {
        final WebView view = this.webView;

        // A scale of 0 keeps the WebView's default initial scale, which then depends on the wide
        // viewport setting applied below.
        view.setInitialScale(0);
        view.setVerticalScrollBarEnabled(false);
        view.setScrollbarFadingEnabled(true);

        final WebSettings settings = view.getSettings();
        setCommonSettings(view.getContext(), view, settings);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setBuiltInZoomControls(true);

        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        // Lets the page start audio or video without a user gesture.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);

    }

    /**
     * This shared baseline runs first inside initWebViewSettings, so the view-specific settings
     * that follow it there can override any of it.
     */
    public static void setCommonSettings(final Context context, final WebView webView, final WebSettings settings)
    {
        // Any exception from turning off remote debugging is swallowed, so the remaining settings
        // are still applied.
        try {
            WebView.setWebContentsDebuggingEnabled(false);
        }
        catch (Exception ex) {
            //do nothing
        }

        // Safe Browsing can be set only from API 26 (O) onward; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(false);
        }

        // Enable JS execution
        settings.setJavaScriptEnabled(true);

        // A file page reaches other origins only as they allow, and reads no other local files.
        settings.setAllowUniversalAccessFromFileURLs(false);

        settings.setDatabaseEnabled(false);

        settings.setDomStorageEnabled(true);

        // Disable location access
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);

    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        this.webView.addJavascriptInterface(object, name);
    }

    @Override
    public void destroy() {
        this.webView.destroy();
    }

    @Override
    public SslCertificate getCurrentCertificate() {
        return this.webView.getCertificate();
    }

    @Override
    public String getURL() {
        return this.webView.getUrl();
    }

    @Override
    public View getView() {
        return this.webView;
    }

    /**
     * Public, but the constructor already runs it, and it needs webView to be set. Taking focus
     * lets key events reach the view, and the transparent background lets the parent show through.
     */
    public void init() {
        initWebViewSettings();
        this.webView.requestFocusFromTouch();
        this.webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void loadUrl(String url) {
        this.webView.loadUrl(url);
        // The flag is set even if the load later fails, and nothing clears it, so every later
        // sendJavascriptEvent call sends its script.
        this.loaded = true;
    }

    @Override
    public boolean onDispatchKeyEvent(KeyEvent event) {
        return this.keyDispatcher.onDispatchKeyEvent(event);
    }

    @Override
    public void onResume() {
        this.webView.onResume();
    }

    @Override
    public void sendJavaScript(final String javascript) {
        // A null script is rejected on the caller's thread before anything is queued.
        if (javascript == null) {
            throw new IllegalArgumentException("url");
        }
        // post runs the evaluation on the view's UI thread, so sendJavaScript can be called from
        // any thread; the result goes to an EmptyStringCallback.
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                NativeWebView.this.webView.evaluateJavascript(javascript, new EmptyStringCallback());
            }
        });
    }

    @Override
    public void sendJavascriptEvent(String name) {

        // Events sent before the first loadUrl are dropped, not queued.
        if (!this.loaded){
            return;
        }
        // For the name "resume", this evaluates document.dispatchEvent(new
        // CustomEvent("resume",{})); and the page's listeners for that event receive it.
        sendJavaScript("document.dispatchEvent(new CustomEvent(\"" + name + "\",{}));");
    }
}
