/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice.observer.task;

import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.network.ServerResponse;

/**
 * Told of each step of an upload. onCompleted follows onSuccess or onError.
 */
public interface UploadTaskObserver {
    void onStart(UploadInfo info, int notificationId, UploadNotificationConfig notificationConfig);

    void onProgress(UploadInfo info, int notificationId, UploadNotificationConfig notificationConfig);

    void onSuccess(UploadInfo info, int notificationId, UploadNotificationConfig notificationConfig, ServerResponse response);

    void onError(UploadInfo info, int notificationId, UploadNotificationConfig notificationConfig, Throwable exception);

    void onCompleted(UploadInfo info, int notificationId, UploadNotificationConfig notificationConfig);
}
