/*
 * Robolectric test of how the app handles a server whose certificate is not trusted, for both the
 * page's WebView and the ApiClient. sslError() feeds the WebView client an SSL_UNTRUSTED error
 * carrying the server's certificate and URL, then runs the main looper so the app's dialog can
 * show. answerDialog() checks that the dialog names the URL and the certificate fingerprint, then
 * presses a button. The test declines once, then accepts, and expects the accepted certificate to
 * let ApiClient requests through and later errors to proceed without another dialog.
 */
package es.prilevel.tv.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.Await;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.dto.BaseItemDto;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SelfSignedServerTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule(true);

    /**
     * The page's WebView meets the server's own certificate; the answer is what the handler got.
     */
    private Boolean[] sslError() {
        // One-element array so the anonymous handler can record its answer; it stays null until
        // proceed() or cancel() is called.
        Boolean[] proceeded = new Boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
                proceeded[0] = false;
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, server.server.getCertificate(), server.server.getUrl());
        shadowOf(app.webView()).getWebViewClient().onReceivedSslError(app.webView(), handler, error);
        // Runs pending main-thread work so the dialog is showing, or an answer is already given,
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return proceeded;
    }

    private void answerDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message must contain both the server URL and the fingerprint CertificateManager
        // computes for the server's certificate; the message text is shown when the assertion
        // fails.
        assertTrue(text, text.contains(server.server.getUrl()) && text.contains(CertificateManager.getFingerprint(server.server.getCertificate())));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userAcceptsTheCertificateForWebViewAndClient() {
        app.start();
        ApiClient client = server.signIn(app);
        Await<BaseItemDto> refused = new Await<>();
        client.getItem(ServerRule.USER, "song11", refused);
        // Before any certificate is accepted, the client's request to the same server fails.
        assertNotNull(refused.failure());

        Boolean[] cancelled = sslError();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(cancelled[0]);

        Boolean[] accepted = sslError();
        // null here means the handler is still waiting for the user's answer.
        assertEquals(null, accepted[0]);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(accepted[0]);
        Await<BaseItemDto> reached = new Await<>();
        client.getItem(ServerRule.USER, "song11", reached);
        // Accepting in the WebView dialog is enough for the ApiClient to reach the server as well.
        assertEquals("song11", reached.get().getId());

        // Counts the dialogs so far; a third error must proceed without a new dialog being shown.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(sslError()[0]);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
