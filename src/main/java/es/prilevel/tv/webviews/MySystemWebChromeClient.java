/*
 * Handles page-level browser callbacks for MainActivity's web view. Console output from the page
 * goes to the app logger, and permission requests are granted or denied by origin. For a file
 * pick, it stores the page's callback in the activity's FileChooserCallback field and starts a
 * system content picker with request code FILE_CHOOSER_REQUEST.
 */
package es.prilevel.tv.webviews;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.R;
import es.prilevel.tv.model.logging.ILogger;

import java.util.Arrays;

public class MySystemWebChromeClient extends WebChromeClient {
    private static final String LOG_TAG = "SystemWebChromeClient";
    private final MainActivity context;
    private ILogger logger;
    public Uri mCapturedImageURI = null;

    public MySystemWebChromeClient(final ILogger logger, final MainActivity context){
        this.logger = logger;
        this.context = context;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {

        // Only messages that have text are logged, as source, line and message. Every message,
        // logged or not, still goes through the default handling, whose return value is passed
        // back.
        final String message = consoleMessage.message();
        if (message != null) {
            logger.Info("%s: Line %s : %s", consoleMessage.sourceId() , consoleMessage.lineNumber() , message);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onHideCustomView() {
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        Log.d(LOG_TAG, "onPermissionRequest: " + Arrays.toString(request.getResources()));
        // Only the app's own page gets what it asks for; any other origin is refused.
        Uri page = Uri.parse(context.getString(R.string.page_url));
        Uri origin = request.getOrigin();
        // Scheme and authority (host plus any port) must both match the page_url resource, and the
        // path is ignored. A request with no origin is refused, and so is the same host reached
        // over a different scheme.
        if (origin != null && TextUtils.equals(page.getScheme(), origin.getScheme()) && TextUtils.equals(page.getAuthority(), origin.getAuthority())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
    }
    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

        try {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // Any openable document of any MIME type can be picked.
            getContentIntent.setType("*/*");
            getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            context.FileChooserCallback = filePathCallback;
            context.startActivityForResult(getContentIntent, MainActivity.FILE_CHOOSER_REQUEST);

        } catch (Exception e) {
            Toast.makeText(context, "Chrome Exception:" + e, Toast.LENGTH_LONG).show();
            // The chooser did not open: the request is cancelled, so the page can ask again.
            context.FileChooserCallback = null;
            filePathCallback.onReceiveValue(null);
        }
        // Returning true tells the WebView that the app owns this request, so filePathCallback has
        // to be answered later; the catch branch answers it right away with null.
        return true;
    }
}
