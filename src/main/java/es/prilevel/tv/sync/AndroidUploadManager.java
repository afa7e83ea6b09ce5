/*
 * Tracks binary file uploads run by the upload service library and turns their lifecycle callbacks
 * into progress reports. The constructor installs this object as the library's notification
 * handler, and the factory call also creates the notification manager. uploadFile starts a request
 * and records it as active. The callbacks then move entries between the active and completed maps,
 * and each change calls reportProgress. That method sums the bytes, may broadcast a JavaScript
 * progress call, and updates the notifications.
 */
package es.prilevel.tv.sync;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import es.prilevel.tv.model.devices.LocalFileInfo;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.task.UploadTaskObserver;
import net.gotev.uploadservice.protocols.binary.BinaryUploadRequest;

public class AndroidUploadManager implements UploadTaskObserver {
    /**
     * Keyed by upload ID. uploadFile adds an entry when it starts a request and onProgress
     * refreshes it on each callback. onCompleted, onError and onSuccess remove it.
     */
    private final HashMap<String, UploadInfo> activeUploads = new HashMap<>();
    /**
     * Holds uploads that succeeded since the last completed notification. reportProgress clears it
     * once no upload is active, so its counts cover only the current batch.
     */
    private final HashMap<String, UploadInfo> completedUploads = new HashMap<>();
    private final Context context;
    private final ILogger logger;
    private UploadNotificationManager notificationManager;

    public AndroidUploadManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;

        // The service calls this factory to get a notification handler. The factory builds the
        // notification manager for that service and returns this object, so the task callbacks
        // below arrive here. reportProgress dereferences notificationManager, and this is the only
        // place that sets it.
        UploadServiceConfig.setNotificationHandlerFactory(uploadService -> {
            notificationManager = new UploadNotificationManager(uploadService, logger);
            return this;
        });
    }

    public static void cancelAllUploads(){
        UploadService.stopAllUploads();
    }

    /**
     * Relies on the IDs built in uploadFile, which have the form serverId + "-" + path, so a
     * prefix match selects that server's tasks. A null or empty serverId stops nothing.
     */
    public static void cancelUploadsForServer(String serverId) {
        if (serverId != null && !serverId.isEmpty()) {
            List<String> taskList = UploadService.getTaskList();
            ArrayList<String> serverUploads = new ArrayList<>();

            // Find all uploads whose id starts with the server ID
            for (String taskId : taskList) {
                if (taskId.startsWith(serverId)) {
                    serverUploads.add(taskId);
                }
            }

            for (String taskId : serverUploads) {
                UploadService.stopUpload(taskId);
            }
        }
    }

    /**
     * Active entries come first, then completed ones.
     */
    private ArrayList<UploadInfo> getAllUploads() {
        ArrayList<UploadInfo> result = new ArrayList<>();
        result.addAll(activeUploads.values());
        result.addAll(completedUploads.values());
        return result;
    }

    /**
     * All four status slots share one config built from two empty strings.
     */
    private UploadNotificationConfig getNotificationConfig(final Context context, final String uploadId) {
        UploadNotificationStatusConfig placeholderConfig = new UploadNotificationStatusConfig("", "");

        return new UploadNotificationConfig("com.emby.cameraUploadChannel", false,
                placeholderConfig, placeholderConfig,
        placeholderConfig,
                placeholderConfig);
    }

    /**
     * Example: one active upload at 500 of 1000 bytes and one completed upload at 3000 of 3000
     * bytes give a list size of 2 and 1 completed. The percentage is 100 * 3500 / 4000 = 87.5, so
     * the script becomes onProgress(2,1,87.500000).
     */
    private void reportProgress() {
        ArrayList<UploadInfo> uploadInfoList = getAllUploads();
        // Settings are read again on every call, so turning camera upload progress on or off takes
        // effect at the next callback.
        AppSettings settings = new AppSettings(context);

        if (settings.getCameraUploadProgressEnabled()) {
            long totalSize = 0;
            long totalUploaded = 0;

            for (UploadInfo uploadInfo : uploadInfoList) {
                totalSize += uploadInfo.getTotalBytes();
                totalUploaded += uploadInfo.getUploadedBytes();
            }

            // Locale.US keeps a dot as decimal separator so the generated JavaScript stays valid
            String js = String.format(Locale.US, "if(window.CameraUpload){window.CameraUpload.onProgress(%d,%d,%f);}",
                    uploadInfoList.size(),
                    completedUploads.size(),
                    (double) 100 * totalUploaded / totalSize);

            // The script is not run here. It is sent as the "message" extra of a local broadcast,
            // for a receiver in the same process.
            Intent broadcastIntent = new Intent("es.prilevel.tv.ACTION_SEND_MESSAGE");
            broadcastIntent.putExtra("message", js);
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(broadcastIntent);
        }
        notificationManager.showProgressNotification(uploadInfoList);

        // The completed notification appears only after the last active upload leaves the map.
        // Clearing the completed map then starts a new batch, so the next counts begin at zero.
        if (activeUploads.isEmpty() && !completedUploads.isEmpty()) {
            notificationManager.showCompletedNotification(uploadInfoList);
            completedUploads.clear();
        }
    }

    @Override
    public void onCompleted(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig) {
        // A report is made only if the ID was still active. If onSuccess already removed it,
        // remove returns null and no second report follows.
        if (activeUploads.remove(uploadInfo.getUploadId()) != null) {
            reportProgress();
        }
    }

    @Override
    public void onError(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig, Throwable throwable) {
        // A failed upload leaves the active map without entering the completed one, so its bytes
        // drop out of the totals.
        logger.ErrorException("Error uploading file", throwable);
        if (activeUploads.remove(uploadInfo.getUploadId()) != null) {
            reportProgress();
        }
    }

    @Override
    public void onProgress(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig) {
        // Replaces the placeholder stored by uploadFile with the library's current byte counts.
        activeUploads.put(uploadInfo.getUploadId(), uploadInfo);
        reportProgress();
    }

    @Override
    public void onStart(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig) {
        reportProgress();
        notificationManager.showProgressNotification(getAllUploads());
    }

    @Override
    public void onSuccess(UploadInfo uploadInfo, int notificationId, UploadNotificationConfig uploadNotificationConfig, ServerResponse serverResponse) {
        // The entry goes into the completed map before it leaves the active one. The report still
        // counts its bytes, and an empty active map can then trigger the completed notification.
        completedUploads.put(uploadInfo.getUploadId(), uploadInfo);
        activeUploads.remove(uploadInfo.getUploadId());
        reportProgress();
    }

    public void uploadFile(String serverId, LocalFileInfo localFileInfo, String url) {
        uploadFile(serverId, localFileInfo, url, new HashMap<>());
    }

    public void uploadFile(String serverId, LocalFileInfo localFileInfo, String url, HashMap<String, String> headers) {
        logger.Info("AndroidUploadManager uploading file '%s' to url '%s'", localFileInfo.getName(), url);
        // The content URI string serves as both the file to upload and part of the upload ID.
        String localPath = localFileInfo.getUri().toString();

        try {
            // The ID serverId-path gives one ID per server and file, and cancelUploadsForServer
            // depends on this format.
            BinaryUploadRequest request = new BinaryUploadRequest(context, url)
                    .setUploadID(serverId + "-" + localPath)
                    .setFileToUpload(localPath)
                    .addHeader("Content-Type", localFileInfo.getMimeType())
                    .setNotificationConfig(this::getNotificationConfig)
                    .setUsesFixedLengthStreamingMode(false);

            for (Map.Entry<String, String> entry : headers.entrySet())
                request.addHeader(entry.getKey(), entry.getValue());

            String uploadId = request.startUpload();
            // A placeholder built from the file's size, so the file counts in reports before its
            // first progress callback.
            activeUploads.put(uploadId, new UploadInfo(uploadId, 0, 0, localFileInfo.getSize(), 0));
        } catch (Exception e) {
            // Any exception while building or starting the request is logged and swallowed. The
            // caller gets no signal and nothing is recorded as active.
            logger.ErrorException("AndroidUploadManager %s", e, e.getMessage());
        }
    }
}
