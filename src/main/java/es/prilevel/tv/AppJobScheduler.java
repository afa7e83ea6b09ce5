/*
 * Wraps WorkManager to enqueue and cancel unique work for the sync and camera-upload workers. Each
 * caller's unique name gets a suffix for the kind of request ("-periodic", "-onetime" or
 * "-content_trigger"), so the three kinds for one worker never collide. A cancel call must pass
 * the same unique name as the matching schedule call. Every request takes its network constraint
 * from AppSettings, and passes flags in its input data that the workers read back through the KEY_
 * constants.
 */
package es.prilevel.tv;

import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AppSettings;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Predefines needed operations for scheduling work transparently.
 */
public class AppJobScheduler {

    /**
     * These are input-data keys for the workers. AppSyncWorker reads KEY_IS_PERIODIC and treats a
     * missing key as false.
     */
    public static final String KEY_IS_PERIODIC = "is_work_periodic";
    public static final String KEY_IS_CONTENT_URI_TRIGGER = "is_content_uri_trigger";

    /**
     * Private so the class is used only through its static methods.
     */
    private AppJobScheduler() {
    }

    /**
     * With reschedule true, nothing is cancelled. Instead, the CameraUploadWorker content trigger
     * is enqueued again with REPLACE, and uniqueName is ignored; this happens only on API 24 and
     * above, where WorkManager supports content URI triggers. With reschedule false, the
     * "-content_trigger" work for uniqueName is cancelled.
     */
    public static void cancelContentTriggerWork(Context context, String uniqueName, boolean reschedule) {
        if (reschedule) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                AppJobScheduler.scheduleContentUriTriggerWork(context, CameraUploadWorker.class, CameraUploadWorker.TAG, true, ExistingWorkPolicy.REPLACE);
            }
        } else {
            // This must match the tag built in scheduleContentUriTriggerWork, or the cancel finds
            // nothing.
            String tag = uniqueName + "-content_trigger";
            WorkManager workManager = WorkManager.getInstance(context);
            ILogger logger = AppLogger.getLogger(context);

            workManager.cancelUniqueWork(tag);
            logger.Info("Cancelling content trigger work '%s'", uniqueName);
        }
    }

    public static void cancelOneTimeWork(Context context, String uniqueName) {
        String tag = uniqueName + "-onetime";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        workManager.cancelUniqueWork(tag);
        logger.Info("Cancelling one time work '%s'", uniqueName);
    }

    /**
     * Enqueues a periodic request every 15 minutes, which is WorkManager's minimum interval. By
     * default it replaces existing work so that changed constraints take effect, but it switches
     * to KEEP when an instance is running.
     */
    public static void createOrUpdatePeriodicWork(Context context, Class<? extends ListenableWorker> worker, String uniqueName, Boolean isUpload) {
        String tag = uniqueName + "-periodic";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);
        Operation.State state = null;

        // Create the Work Request
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(worker, 15, TimeUnit.MINUTES)
                .setConstraints(getConstraints(context, isUpload))
                .setInputData(new Data.Builder().putBoolean(KEY_IS_PERIODIC, true).build())
                .build();

        // Enqueue the Work Request; keep a running instance instead of replacing it
        ExistingPeriodicWorkPolicy policy = ExistingPeriodicWorkPolicy.REPLACE;

        // A LiveData holds no value until it is observed, so the infos are read from the future.
        List<WorkInfo> infos = null;
        // get() blocks until the infos arrive. If it fails, infos stays null and the policy stays
        // REPLACE.
        try {
            infos = workManager.getWorkInfosForUniqueWork(tag).get();
        } catch (ExecutionException | InterruptedException e) {
            logger.ErrorException("Error reading work '%s'", e, uniqueName);
        }
        if (infos != null) {
            for (WorkInfo info : infos) {
                // One RUNNING entry is enough to switch to KEEP. For example, [ENQUEUED] keeps
                // REPLACE, while [ENQUEUED, RUNNING] gives KEEP.
                if (info.getState() == WorkInfo.State.RUNNING) {
                    policy = ExistingPeriodicWorkPolicy.KEEP;
                    break;
                }
            }
        }
        Operation operation = workManager.enqueueUniquePeriodicWork(tag,
                policy,
                periodicWorkRequest);
        state = operation.getState().getValue();

        logger.Info("Scheduled periodic work '%s' with id = '%s'", uniqueName, periodicWorkRequest.getId());
    }

    private static Constraints getConstraints(Context context, Boolean upload) {
        return getConstraintsBuilder(context, upload).build();
    }

    /**
     * Returns the builder instead of built Constraints, so scheduleContentUriTriggerWork can add
     * its triggers before building. upload is unboxed, so it must not be null.
     */
    private static Constraints.Builder getConstraintsBuilder(Context context, Boolean upload) {
        AppSettings settings = new AppSettings(context);

        Constraints.Builder b = new Constraints.Builder()
                .setRequiresCharging(false)
                .setRequiresCharging(false);

        // Upload work follows the camera-upload Wi-Fi setting and other work follows the sync
        // Wi-Fi setting. When the setting is on the work needs an unmetered network; otherwise any
        // connection will do.
        if (upload) {
            b.setRequiredNetworkType(settings.getCameraUploadOnlyOnWifi()
                    ? NetworkType.UNMETERED
                    : NetworkType.CONNECTED);
        } else {
            b.setRequiredNetworkType(settings.getSyncOnlyOnWifi()
                    ? NetworkType.UNMETERED
                    : NetworkType.CONNECTED);
        }

        return b;
    }

    /**
     * The request runs once after any image or video change in external or internal MediaStore,
     * with descendant URIs included because of the true flag. The caller's policy decides whether
     * an existing pending trigger is replaced or kept.
     */
    public static void scheduleContentUriTriggerWork(Context context, Class<? extends ListenableWorker> worker, String uniqueName, Boolean upload, ExistingWorkPolicy policy) {
        String tag = uniqueName + "-content_trigger";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(worker)
                .setConstraints(getConstraintsBuilder(context, upload)
                        .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                        .addContentUriTrigger(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true)
                        .addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                        .addContentUriTrigger(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true)
                        .build())
                .setInputData(new Data.Builder()
                        .putBoolean(KEY_IS_PERIODIC, false)
                        .putBoolean(KEY_IS_CONTENT_URI_TRIGGER, true)
                        .build())
                .build();

        workManager.enqueueUniqueWork(tag, policy, workRequest);

        logger.Info("Scheduled content uri trigger work '%s' with id = '%s'", uniqueName, workRequest.getId());
    }

    /**
     * With KEEP, a pending or running one-time request under the same name makes this call add
     * nothing new. syncCheckProgressOnly is passed to the worker as input data.
     */
    public static void scheduleOneTimeWork(Context context, Class<? extends ListenableWorker> worker, String uniqueName, Boolean syncCheckProgressOnly, Boolean isUpload) {
        String tag = uniqueName + "-onetime";
        WorkManager workManager = WorkManager.getInstance(context);
        ILogger logger = AppLogger.getLogger(context);
        Operation.State state = null;

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(worker)
                .setConstraints(getConstraints(context, isUpload))
                .setInputData(new Data.Builder()
                        .putBoolean(KEY_IS_PERIODIC, false)
                        .putBoolean("syncCheckProgressOnly", syncCheckProgressOnly)
                        .build()).build();

        Operation operation = workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP, workRequest);
        state = operation.getState().getValue();

        logger.Info("Scheduled one time work '%s' with id = '%s'", uniqueName, workRequest.getId());
    }
}
