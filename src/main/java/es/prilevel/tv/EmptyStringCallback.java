/*
 * Ignores the string a WebView passes back to a ValueCallback.
 */
package es.prilevel.tv;

import android.webkit.ValueCallback;

public class EmptyStringCallback implements ValueCallback<String> {
    @Override
    public void onReceiveValue(String value) {
        // Don't care
    }
}
