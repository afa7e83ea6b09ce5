/*
 * Runs one sync pass for a server: startSync has the client find a reachable server URL, then
 * hands the pass to the MediaSync built in the constructor. When no connection is found the
 * callback fails and no local work is done.
 */
package es.prilevel.tv.sync;

import android.content.Context;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.model.apiclient.ConnectionMode;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.model.logging.ILogger;

public class ServerSync
{
    private final ILogger logger;
    private final ApiClient apiClient;
    private final Context context;
    private final MediaSync mediaSync;

    /**
     * Each pass ends with one call: onFailure on connection failure, otherwise the result
     * MediaSync gives.
     */
    public interface Callback
    {
        void onSuccess();
        void onFailure();
    }

    public ServerSync(ApiClient apiClient, AppSettings appSettings, Context context, ILogger logger)
    {
        this.apiClient = apiClient;
        this.context = context;
        this.logger = logger;
        // The package-private MediaSync constructor builds its own local database and asset
        // helper.
        mediaSync = new MediaSync(context, logger, apiClient, appSettings);
    }

    public void startSync(final Callback callback)
    {
        logger.Info("ServerSync: Starting sync for server: %s '%s'", apiClient.getServerId(), apiClient.getServerName());
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode)
            {
                onAfterServerUrlDetermined(callback);
            }
            @Override
            public void onServerConnectionFailed(ServerInfo server)
            {
                callback.onFailure();
            }
        });
    }

    private void onAfterServerUrlDetermined(Callback callback)
    {
        mediaSync.sync(apiClient, callback);
    }
}
