/*
 * An Android WebView that installs this package's page client and chrome client, both built with
 * the same logger and activity. It gives the owning IWebView the first say on every key event.
 */
package es.prilevel.tv.webviews;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.model.logging.ILogger;

public class MySystemWebView extends WebView {
    private ILogger logger;
    private final MainActivity activity;
    private Context mContext;
    private IWebView engine;

    public MySystemWebView(@NonNull Context context, ILogger logger, final MainActivity activity, IWebView engine) {
        super(context);
        mContext = context;
        this.logger = logger;
        this.activity = activity;

        this.engine = engine;
        // Setting custom WebViewClient
        MySystemWebViewClient client = CreateSystemWebViewClient();
        this.setWebViewClient(client);

        // Setting custom WebChromeClient
        MySystemWebChromeClient chromeClient = CreateChromeClient();
        this.setWebChromeClient(chromeClient);
    }

    private void toast(String text) {
        Toast toast = Toast.makeText(mContext, text , Toast.LENGTH_SHORT);
        toast.show();
    }

    public MySystemWebChromeClient CreateChromeClient() {
        return new MySystemWebChromeClient(logger, activity);
    }

    public MySystemWebViewClient CreateSystemWebViewClient() {
        return new MySystemWebViewClient(logger, activity);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The engine sees each key event first. When it returns true, the event is consumed;
        // otherwise the WebView's own dispatch runs.
        if (engine.onDispatchKeyEvent(event)){
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
