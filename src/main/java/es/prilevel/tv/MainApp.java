/*
 * Application object that creates the shared ConnectionManager, OkHttpClient and ExoDownloadHelper
 * on first request and returns the stored instance afterwards. onCreate sends upload-service
 * requests through that same OkHttpClient, listens for changes to the camera upload server list,
 * and initializes BitmapHelper.
 */
package es.prilevel.tv;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.prilevel.tv.apiinteraction.android.BitmapHelper;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.download.exo.ExoDownloadHelper;
import es.prilevel.tv.networking.CertificateManager;
import es.prilevel.tv.sync.AndroidUploadManager;

import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.okhttp.OkHttpStack;

import okhttp3.OkHttpClient;

import java.util.Arrays;
import java.util.List;

public class MainApp extends Application {

    private ConnectionManager connectionManager;
    private OkHttpClient okHttpClient;

    private ExoDownloadHelper exoDownloadHelper;

    public ConnectionManager getConnectionManager() {

        if (connectionManager == null) {
            connectionManager = new ConnectionManager(this);
        }

        return connectionManager;
    }

    public synchronized ExoDownloadHelper getExoDownloadHelper() {
        if (exoDownloadHelper == null) {
            // The download helper is built on the shared client, so downloads use the same TLS
            // setup as other requests.
            exoDownloadHelper = new ExoDownloadHelper(this, getOkHttpClient());
        }

        return exoDownloadHelper;
    }

    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Any error from certificate setup is only printed; the client is still built and
            // cached, with the builder's default TLS settings if the failure came before
            // sslSocketFactory was set.
            try {
                CertificateManager certificateManager = new CertificateManager(this);

                builder.sslSocketFactory(certificateManager.getSslSocketFactory(), certificateManager.getX509TrustManager());
                builder.hostnameVerifier(certificateManager.getHostnameVerifier());
                certificateManager.setDefaultTrustedCertificateAuthorities();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final String notificationChannelId = "com.emby.cameraUploadChannel";
        // The channel id is used for the upload service's notifications, and false keeps its debug
        // logging off.
        UploadServiceConfig.initialize(this, notificationChannelId, false);
        // Upload progress notifications update at most every 250 ms.
        UploadServiceConfig.setUploadProgressNotificationIntervalMillis(250);
        // Uploads go through the shared client, so they get the same certificate handling as the
        // rest of the app.
        UploadServiceConfig.setHttpStack(new OkHttpStack(getOkHttpClient()));

        // Uploads to a server taken off the camera upload list stop.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each id in oldValue that is absent from newValue has its uploads cancelled: old
                // [A, B] and new [B] cancels only A.
                List<String> servers = Arrays.asList(intent.getStringArrayExtra("newValue"));
                for (String serverId : intent.getStringArrayExtra("oldValue")) {
                    if (!servers.contains(serverId)) {
                        AndroidUploadManager.cancelUploadsForServer(serverId);
                    }
                }
            }
        }, new IntentFilter("es.prilevel.tv.ACTION_CAMERA_UPLOAD_CHANGED"));
        // BitmapHelper is initialized after the receiver is registered.
        BitmapHelper.init(this);
    }
}
