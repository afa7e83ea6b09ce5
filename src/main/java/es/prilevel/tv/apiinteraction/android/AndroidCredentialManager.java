/*
 * Keeps a stored credentials JSON string and pushes its server list into the ConnectionManager
 * that owns it. The constructor replays any stored JSON, so clients exist as soon as this object
 * does. Later, page script can call the two JavascriptInterface methods to store new credentials
 * or to move a server to a new address.
 */
package es.prilevel.tv.apiinteraction.android;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.apiclient.NativeCredentials;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.EncryptedAppSettings;

public class AndroidCredentialManager
{
    private final ConnectionManager connectionManager;
    private final ILogger logger;
    private final IJsonSerializer jsonSerializer;
    private final EncryptedAppSettings appSettings;
    private Context context;

    public AndroidCredentialManager(ConnectionManager connectionManager, Context context, ILogger logger)
    {
        this.connectionManager = connectionManager;
        this.context = context;
        this.logger = logger;
        this.jsonSerializer = new GsonJsonSerializer();
        this.appSettings = new EncryptedAppSettings(context);

        // Non-empty stored JSON is applied straight away, while the ConnectionManager that created
        // this object is still inside its own constructor.
        String serverCredentials = this.appSettings.getCredentialsJson();

        if (!TextUtils.isEmpty(serverCredentials)) {
            updateConnectionManager(serverCredentials);
        }
    }

    @JavascriptInterface
    public void onServerAddressChanged(String serverId, String newAddress)
    {
        logger.Info("AndroidCredentialManager: onServerAddressChanged %s - %s", serverId, newAddress);

        // Unknown server ids are ignored, since no client is created here.
        ApiClient apiClient = this.connectionManager.getApiClient(serverId);

        if (apiClient != null) {
            apiClient.setServerAddress(newAddress);
        }
    }

    @JavascriptInterface
    public void updateCredentials(String json)
    {
        // The JSON is stored before it is applied, so the same JSON is replayed on the next
        // construction even if applying it fails. Sync is turned on after either outcome.
        appSettings.setCredentialsJson(json);
        updateConnectionManager(json);

        new AppSettings(context).setSyncActive(true);
    }

    private void updateConnectionManager(String serverCredentialsJson)
    {
        // An empty string reaches here only from updateCredentials, because the constructor checks
        // first.
        if (TextUtils.isEmpty(serverCredentialsJson)) {
            logger.Info("AndroidCredentialManager: Connecting to server for the first time. Creating new credentials...");
            return;
        }

        // Malformed JSON is logged and swallowed, and a null result is skipped, so existing
        // clients stay as they were.
        try {
            NativeCredentials serverCredentials = jsonSerializer.DeserializeFromString(serverCredentialsJson, NativeCredentials.class);

            if (serverCredentials != null) {
                this.connectionManager.updateApiClients(serverCredentials.getServers());
            }
        } catch (Exception e) {
            logger.ErrorException("AndroidCredentialManager: Failed to deserialize native credentials", e);
        }
    }
}
