/*
 * Routes page events from the web view to MainActivity. Each finished page notifies the activity,
 * and each navigation the page starts is handed to the activity instead of being loaded in place.
 * SSL errors are decided by the activity through an SslResponse, which later proceeds with or
 * cancels the held handler. Resource requests are left to the WebView's default loading.
 */
package es.prilevel.tv.webviews;

import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.model.logging.ILogger;

public class MySystemWebViewClient extends WebViewClient {
    private static final String LOG_TAG = "SystemWebChromeClient";
    private ILogger logger;
    private MainActivity mainActivity;

    public MySystemWebViewClient(ILogger logger, final MainActivity mainActivity) {
        this.logger = logger;
        this.mainActivity = mainActivity;
    }

    /**
     * Wraps the SslErrorHandler so the activity can answer later: true proceeds with the load,
     * while false or an error cancels it.
     */
    public class SslResponse extends Response<Boolean>
    {
        private final SslErrorHandler handler;

        public SslResponse(final SslErrorHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onResponse(final Boolean val) {
            if (val){
                this.handler.proceed();
            } else {
                this.handler.cancel();
            }
        }

        @Override
        public void onError(Exception ex) {
            this.handler.cancel();
        }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mainActivity.onPageLoaded();
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
        this.mainActivity.handleSslError(error, new SslResponse(handler));
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Returning null lets the WebView fetch every resource itself.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // isRedirect needs API 24; on older devices redirect stays false, and it is used only in
        // the log line.
        boolean redirect = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            redirect = request.isRedirect();
        }
        logger.Info("MySystemWebViewClient.shouldOverrideUrlLoading %s %s %s",request.getUrl(), request.isForMainFrame(), redirect);
        mainActivity.launchIntent(request.getUrl(), null, null);
        // Returning true stops the WebView from loading the URL, so launchIntent is the only thing
        // done with it.
        return true;
    }
}
