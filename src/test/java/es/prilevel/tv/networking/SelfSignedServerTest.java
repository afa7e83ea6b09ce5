package es.prilevel.tv.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.http.SslError;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.Await;
import es.prilevel.tv.MainActivity;
import es.prilevel.tv.ServerRule;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.sync.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfSignedServerTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule(true);

    @Test
    public void refusedUntilAcceptedThenReachedByClientAndWebView() {
        MainActivity activity = app.start();
        ApiClient client = server.signIn(app);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, server.server.getCertificate(), server.server.getUrl());

        Await<BaseItemDto> refused = new Await<>();
        client.getItem(ServerRule.USER, "song11", refused);
        assertNotNull(refused.failure());
        Await<Boolean> webViewRefused = new Await<>();
        activity.handleSslError(error, webViewRefused);
        assertFalse(webViewRefused.get());

        new AppSettings(activity).setAcceptedCertificates("0a1b," + CertificateManager.getFingerprint(server.server.getCertificate()));

        Await<BaseItemDto> reached = new Await<>();
        client.getItem(ServerRule.USER, "song11", reached);
        assertEquals("song11", reached.get().getId());
        Await<Boolean> webViewAccepted = new Await<>();
        activity.handleSslError(error, webViewAccepted);
        assertTrue(webViewAccepted.get());
    }
}
