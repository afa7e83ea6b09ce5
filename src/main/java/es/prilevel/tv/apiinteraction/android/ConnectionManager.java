/*
 * Holds one ApiClient per server id and tells each of them about network changes. Server lists
 * arrive through updateApiClients, for example from the credential manager this class creates.
 * Each entry either updates the existing client or creates one that shares this object's thread
 * pool and asset helper. A connectivity callback compares the active network type with the last
 * one seen and notifies every client when it changes. It also cancels uploads off Wi-Fi when the
 * Wi-Fi-only setting is on. getLastUsedApiClient picks the most recently accessed client that
 * holds an access token.
 */
package es.prilevel.tv.apiinteraction.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.ApiClientEx;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.sync.AndroidUploadManager;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.data.LocalAssetHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionManager
{
    // Concurrent: network callbacks iterate it while the page's sign-in adds clients.
    private final ConcurrentHashMap<String, ApiClient> apiClients;
    private final Context context;
    private final AndroidCredentialManager credentialManager;
    private final ConnectivityManager connectivityManager;
    private final LocalAssetHelper localAssetHelper;
    /**
     * Fixed pool of EXECUTOR_POOL_SIZE threads, shared by every ApiClientEx this manager creates.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(EXECUTOR_POOL_SIZE);

    private static final int EXECUTOR_POOL_SIZE = 4;
    private final ConnectivityManager.NetworkCallback networkListener = new ConnectivityManager.NetworkCallback()
    {
        // Starts at 0, the same value used when there is no active network, so the first callback
        // notifies clients only if the type differs from 0.
        private int lastNetworkType;

        private void onNetworkChanged()
        {
            NetworkInfo networkInfo = ConnectionManager.this.connectivityManager.getActiveNetworkInfo();
            int networkType = networkInfo == null ? 0 : networkInfo.getType();

            if (networkType != lastNetworkType) {
                lastNetworkType = networkType;
                for (ApiClient client : ConnectionManager.this.apiClients.values()) {
                    client.onNetworkChanged();
                }
            }

            // With no active network there is nothing to test for Wi-Fi, so uploads are left
            // running.
            if (networkInfo == null) {
                return;
            }

            // Settings are read fresh on each callback, so a changed Wi-Fi-only preference applies
            // at the next network event.
            if (new AppSettings(ConnectionManager.this.context).getCameraUploadOnlyOnWifi()) {
                boolean onWifi = networkType == ConnectivityManager.TYPE_WIFI;

                if (!onWifi) {
                    AndroidUploadManager.cancelAllUploads();
                }
            }

        }

        @Override
        public void onAvailable(Network network)
        {
            onNetworkChanged();
        }

        @Override
        public void onUnavailable()
        {
            onNetworkChanged();
        }

        // A network that disconnects is reported only here.
        @Override
        public void onLost(Network network)
        {
            onNetworkChanged();
        }

    };

    public ConnectionManager(Context context)
    {
        apiClients = new ConcurrentHashMap<>();
        this.context = context;
        this.localAssetHelper = new LocalAssetHelper(context);

        // Must follow the apiClients, context and localAssetHelper assignments. The credential
        // manager's constructor can replay stored credentials into updateApiClients before this
        // constructor finishes.
        this.credentialManager = new AndroidCredentialManager(this, context, AppLogger.getLogger(context));
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From Android N the callback follows the default network, and a registration failure is
        // swallowed, leaving clients without network notices. Older versions watch any network
        // with internet capability instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                this.connectivityManager.registerDefaultNetworkCallback(networkListener);
            } catch (SecurityException | IllegalArgumentException e) {
                // ignore
            }
        } else {
            NetworkRequest networkRequest = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            this.connectivityManager.registerNetworkCallback(networkRequest, this.networkListener);
        }
    }

    private ApiClient addOrUpdateApiClient(ServerInfo serverInfo)
    {
        // An existing client is reused and only its ServerInfo is replaced, so its state survives
        // credential updates.
        ApiClient apiClient = apiClients.get(serverInfo.getId());
        if (apiClient == null) {
            apiClient = new ApiClientEx(serverInfo, context, AppLogger.getLogger(context), this.executorService, this.localAssetHelper);
        }

        AppLogger.getLogger(this.context).Info("Updating apiclient serverinfo id: %s, Name: %s", serverInfo.getId(), serverInfo.getName());
        apiClient.setServerInfo(serverInfo);

        apiClients.put(serverInfo.getId(), apiClient);

        return apiClient;
    }

    public ApiClient getApiClient(String serverId)
    {
        return apiClients.get(serverId);
    }

    public Collection<ApiClient> getApiClients()
    {
        // Returns the map's live values view, not a copy.
        return apiClients.values();
    }

    public AndroidCredentialManager getCredentialManager()
    {
        return credentialManager;
    }

    public ApiClient getLastUsedApiClient()
    {
        ArrayList<ApiClient> list = new ArrayList<>(getApiClients());
        // Sorts newest access first. For example, A accessed at 200 with no token and B at 100
        // with a token gives B. The result is null when no client has a token.
        Collections.sort(list, (lhs, rhs) -> Long.compare(rhs.getDateLastAccessed(), lhs.getDateLastAccessed()));

        for (ApiClient apiClient : list) {
            if (!TextUtils.isEmpty(apiClient.getAccessToken())) {
                return apiClient;
            }
        }

        return null;
    }

    public void updateApiClients(List<ServerInfo> servers)
    {
        // Null or empty lists change nothing, and servers absent from the list are never removed.
        if (servers != null && !servers.isEmpty()) {
            for (ServerInfo serverInfo : servers) {
                addOrUpdateApiClient(serverInfo);
            }
        }
    }

}
