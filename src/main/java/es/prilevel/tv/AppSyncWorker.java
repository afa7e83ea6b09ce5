/*
 * Runs as WorkManager work that synchronizes every server client holding an access token. Each
 * server runs on its own thread, and the work completes once all of them have reported. Periodic
 * runs end at once with success while the sync-active setting is off. The result is success when
 * at least one server succeeded or when there were no servers, and failure when all of them
 * failed. Only the callback's success path clears the sync-active setting.
 */
package es.prilevel.tv;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.ServerSync;

import java.util.ArrayList;
import java.util.List;

/**
 * Worker that synchronizes all signed-in servers.
 */
public class AppSyncWorker extends ListenableWorker {

    public static final String TAG = "EmbyAppSync";
    final Context context;

    public AppSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * A missing key gives false, so one-time and content-triggered runs are never skipped by the
     * check in startWork.
     */
    private Boolean isPeriodic() {
        return getInputData().getBoolean(AppJobScheduler.KEY_IS_PERIODIC, false);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The lambda's return value is only a debug label. The future completes when completer.set
        // is called, which may happen later on a sync thread.
        return CallbackToFutureAdapter.getFuture(completer -> {
            ILogger logger = AppLogger.getLogger(context);
            AppSettings settings = new AppSettings(context);

            if (isPeriodic() && !settings.getSyncActive()) {
                completer.set(Result.success());
                return "App Sync";
            }

            logger.Info("AppSyncWorker: Start executing job.");

            MainApp mainApp = ((MainApp) context.getApplicationContext());
            ConnectionManager connectionManager = mainApp.getConnectionManager();

            // Only clients with a non-null access token are synced.
            List<ApiClient> availableServers = new ArrayList<>();
            for (ApiClient apiClient : connectionManager.getApiClients()) {
                if (apiClient.getAccessToken() != null) {
                    availableServers.add(apiClient);
                }
            }

            // Fixed before any thread starts, so the callback always compares against the full
            // server count.
            final int nServers = availableServers.size();

            // Completes the work once every server has reported back
            ServerSync.Callback callback = new ServerSync.Callback() {
                int nErrors;
                int nSuccesses;

                private void completeWithSuccess() {
                    completer.set(Result.success());
                    logger.Info("AppSyncWorker: Exit SUCCESS");
                    settings.setSyncActive(false);
                }

                // Synchronized: the servers' threads report at the same time, and no count may be
                // lost.
                @Override
                public synchronized void onFailure() {
                    nErrors++;
                    // Work completes once the reports reach nServers. For example, with 3 servers,
                    // 1 success and 2 failures give success on the third report, while 3 failures
                    // give failure.
                    if (nErrors + nSuccesses >= nServers) {
                        if (nSuccesses > 0) {
                            completeWithSuccess();
                        } else {
                            completer.set(Result.failure());
                            logger.Info("AppSyncWorker: Exit FAILED");
                        }
                    }
                }

                @Override
                public synchronized void onSuccess() {
                    nSuccesses++;
                    if (nErrors + nSuccesses >= nServers) {
                        completeWithSuccess();
                    }
                }
            };

            // Each server syncs on a new thread, so slow servers do not hold up the others.
            for (final ApiClient apiClient : availableServers) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        ServerSync serverSync = new ServerSync(apiClient, settings, context, logger);
                        serverSync.startSync(callback);
                    }
                });

                t.start();
            }

            // With no servers the callback is never called, so the work has to complete here, or
            // its future would never finish.
            if (availableServers.isEmpty()) {
                completer.set(Result.success());
                logger.Info("AppSyncWorker: No available servers found -- Exit SUCCESS");
            }

            return "App Sync";
        });
    }
}
