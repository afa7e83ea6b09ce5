/*
 * Runs camera-roll uploads as a WorkManager job, one uploader per configured server that has an
 * access token. startWork builds the uploaders inside a callback future and returns at once. Each
 * uploader reports back through a callback, and the shared counters decide when every server has
 * answered and the future is completed. Apart from the early exit for inactive periodic sync,
 * completion goes through onSuccess or onFailure. Both release the optional wakelock and, for jobs
 * started by a content URI change, schedule the next content trigger before setting the result.
 */
package es.prilevel.tv;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AndroidUploadManager;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.CameraRoll;
import es.prilevel.tv.sync.CameraUploader;

import java.util.ArrayList;
import java.util.List;

public class CameraUploadWorker extends ListenableWorker {
    public static final String TAG = "EmbyCameraUpload";

    final Context context;
    private final ConnectionManager connectionManager;
    private final PowerManager.WakeLock wakeLock;
    private ILogger logger;

    /**
     * nServers is set once per run to the number of servers with credentials; the upload callbacks
     * bump nSuccesses or nErrors, and the run ends when their sum reaches nServers.
     */
    int nServers, nErrors, nSuccesses;

    public CameraUploadWorker(final Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        PowerManager powerManager = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // A partial wakelock keeps the CPU running with the screen off; it is only acquired on the
        // manufacturer branch in startWork and released in onComplete.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AudioMix");
    }

    private boolean isContentTriggerWork() {
        return getInputData().getBoolean(AppJobScheduler.KEY_IS_CONTENT_URI_TRIGGER, false);
    }

    private Boolean isPeriodic() {
        return getInputData().getBoolean(AppJobScheduler.KEY_IS_PERIODIC, false);
    }

    private void onComplete() {
        // The check is needed because acquisition is conditional and the timed acquire may already
        // have lapsed, so the lock may not be held here.
        if (wakeLock.isHeld()) {
            logger.Info("Releasing Huawei wakelock");
            wakeLock.release();
        }
    }

    final void onFailure(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        logger.Info("CameraUploadWorker: Exit FAILED");

        onComplete();

        // A content-triggered run still reports success after rescheduling, so a failed upload
        // does not end the chain of content triggers; other runs report failure.
        if (isContentTriggerWork()) {
            rescheduleContentTriggerWork();

            completer.set(Result.success());
        } else {
            completer.set(Result.failure());
        }
    }

    final void onSuccess(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        logger.Info("CameraUploadWorker: Exit SUCCESS");

        onComplete();

        if (isContentTriggerWork()) {
            rescheduleContentTriggerWork();
        }

        completer.set(Result.success());
    }

    private void rescheduleContentTriggerWork() {
        logger.Info("CameraUploadWorker: Job was triggered from content uri change, rescheduling...");
        // Content URI triggers need API 24, so on older devices the next trigger is not scheduled;
        // APPEND queues it behind any pending work under the same tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppJobScheduler.scheduleContentUriTriggerWork(context, CameraUploadWorker.class, TAG, true, ExistingWorkPolicy.APPEND);
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        return CallbackToFutureAdapter.getFuture(completer -> {
            // initialization and start to do the work
            this.logger = AppLogger.getLogger(this.context);

            // A periodic run with sync switched off finishes as success at once, without a
            // wakelock or rescheduling.
            if (isPeriodic() && !(new AppSettings(context).getSyncActive())) {
                completer.set(Result.success());
                return "Camera Upload";
            }

            logger.Info("CameraUploadWorker: Start executing job.");

            if (Build.MANUFACTURER.equals("Huawei") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                logger.Info("Acquiring Huawei wakelock");
                // The timeout is 4 * 60 * 1000 = 240000 ms, so the lock frees itself after four
                // minutes even if no completion runs.
                wakeLock.acquire(4 * 60 * 1000);
            }

            List<CameraUploader> uploaders = new ArrayList<>();

            List<ApiClient> apiClients = new ArrayList<>();

            String[] cameraUploadServers = (new AppSettings(context).getCameraUploadServers());
            logger.Info("Found %d server(s) for camera upload", cameraUploadServers.length);

            if (cameraUploadServers.length == 0) {
                onSuccess(completer);
                return "Camera Upload";
            }

            for (String serverId : cameraUploadServers) {
                ApiClient apiClient = connectionManager.getApiClient(serverId);
                // Servers without a client or access token are dropped, so nServers can be smaller
                // than the configured list.
                if (apiClient != null && apiClient.getAccessToken() != null)
                    apiClients.add(apiClient);
            }

            nServers = apiClients.size();

            if (nServers == 0) {
                logger.Info("Could not find credentials for camera upload servers");

                onSuccess(completer);
                return "Camera Upload";
            }

            // These instances are shared by every uploader created below.
            final AndroidUploadManager uploadManager = new AndroidUploadManager(context, logger);
            final AndroidAppHost appHost = new AndroidAppHost(context, logger);
            final CameraRoll cameraRoll = new CameraRoll(context);
            final GsonJsonSerializer jsonSerializer = new GsonJsonSerializer();

            for (ApiClient apiClient : apiClients) {
                CameraUploader uploader = new CameraUploader(
                        apiClient,
                        uploadManager,
                        appHost,
                        cameraRoll,
                        jsonSerializer,
                        context,
                        logger);

                uploaders.add(uploader);

                uploader.uploadCameraRoll(new CameraUploader.Callback() {
                    @Override
                    public void onSuccess() {
                        // Whichever callback arrives last decides the result: with two servers, a
                        // failure (nErrors 1) followed by a success (nSuccesses 1) reaches 2 here
                        // and completes as success.
                        if (++nSuccesses + nErrors >= nServers) {
                            CameraUploadWorker.this.onSuccess(completer);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (++nErrors + nSuccesses >= nServers) {
                            CameraUploadWorker.this.onFailure(completer);
                        }
                    }
                });
            }

            // On cancellation the server list is read again and only uploaders whose server is no
            // longer listed have their uploads cancelled; the run then ends through onFailure.
            // Runnable::run executes the listener on the thread that cancels.
            completer.addCancellationListener(new Runnable() {
                @Override
                public void run() {
                    logger.Info("CameraUploadWorker: Job was canceled. Stopping...");

                    String[] cameraUploadServers = (new AppSettings(context).getCameraUploadServers());
                    for (CameraUploader uploader : uploaders) {
                        if (!containsServer(cameraUploadServers, uploader.getUploadServerId()))
                            uploader.cancelUploads();
                    }

                    onFailure(completer);
                }

                private boolean containsServer(String[] serverIds, String serverId) {
                    for(String id : serverIds) {
                        if (id.equals(serverId)) return true;
                    }
                    return false;
                }
            }, Runnable::run);

            // The returned string is the label CallbackToFutureAdapter uses to describe the
            // future.
            return "Camera Upload";
        });
    }
}
