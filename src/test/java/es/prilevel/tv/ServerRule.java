package es.prilevel.tv;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.android.AndroidCredentialManager;
import es.prilevel.tv.model.apiclient.ConnectionMode;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.stubs.server.MediaServer;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * The media server stand-in on a free loopback port, and the page's sign-in hand-over to it.
 */
public class ServerRule extends ExternalResource {
    public static final String USER = "user1";
    public static final String TOKEN = "alice-token";

    /**
     * Passed to MediaServer when it is created, so each test chooses plain or TLS serving through
     * the constructor.
     */
    private final boolean https;
    public MediaServer server;

    public ServerRule() {
        this(false);
    }

    public ServerRule(boolean https) {
        this.https = https;
    }

    @Override
    protected void before() throws Throwable {
        // The library path is relative, so it resolves against the working directory the tests run
        // from.
        server = new MediaServer(new File("stubs/server/library"), https);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Builds a one-server credentials document with the server's id, the given address and token,
     * and USER, joined into the string as they are.
     */
    public String credentialsJson(String token, String address) {
        return "{\"Servers\":[{\"Id\":\"" + server.getServerId() + "\",\"Name\":\"Test Library\",\"ManualAddress\":\"" + address
                + "\",\"AccessToken\":\"" + token + "\",\"UserId\":\"" + USER + "\"}]}";
    }

    /**
     * Signs in as the page does, through the AndroidCredentialManager bridge, and returns the
     * client the app made for the server.
     */
    public ApiClient signIn(AppRule app) {
        AndroidCredentialManager credentials = app.bridge("AndroidCredentialManager");
        // The hand-over has to come first, because apiClient() looks up the client the
        // ConnectionManager made from these credentials.
        credentials.updateCredentials(credentialsJson(TOKEN, server.getUrl()));
        ApiClient client = apiClient();
        // Resolving the address here means the returned client is ready for requests.
        connect(client);
        return client;
    }

    /**
     * Resolves the client's address as the app's callers do before their requests.
     */
    public static String connect(ApiClient client) {
        final Await<String> url = new Await<>();
        client.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo serverInfo, String serverUrl, ConnectionMode connectionMode) {
                // Joins address and mode with a space, for example the server URL followed by "
                // Local". A failed connection gives null instead.
                url.onResponse(serverUrl + " " + connectionMode);
            }

            @Override
            protected void onServerConnectionFailed(ServerInfo serverInfo) {
                url.onResponse(null);
            }
        });
        return url.get();
    }

    public ApiClient apiClient() {
        return ((MainApp) RuntimeEnvironment.getApplication()).getConnectionManager().getApiClient(server.getServerId());
    }
}
