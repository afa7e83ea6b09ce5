/*
 * Shows the camera uploads as a single notification on a low-importance channel. During the
 * uploads, progress calls update one bar built from the combined byte counts of the listed
 * uploads. When the uploads finish, the same notification slot is replaced by a summary that can
 * be dismissed. The channel is created in the constructor, so it exists before either method posts
 * to it.
 */
package es.prilevel.tv.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import es.prilevel.tv.R;
import es.prilevel.tv.model.logging.ILogger;

import java.util.List;
import java.util.Locale;

import net.gotev.uploadservice.data.UploadInfo;

/**
 * The one notification that shows the camera uploads: their progress while they run, then how many
 * were uploaded.
 */
public class UploadNotificationManager {
    private static final String CHANNEL_ID = "com.emby.cameraUploadChannel";
    /**
     * Both methods post under this one id, so each call replaces the notification already shown
     * rather than adding one.
     */
    private static final int NOTIFICATION_ID = 412;

    private final Context context;
    private final ILogger logger;
    private final NotificationManager notificationManager;

    public UploadNotificationManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O; creating one with an id that already exists leaves
        // it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Camera upload", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The bar shows the bytes sent of all listed uploads together.
     */
    public void showProgressNotification(List<UploadInfo> uploads) {
        long totalSize = 0;
        long totalUploaded = 0;
        for (UploadInfo upload : uploads) {
            totalSize += upload.getTotalBytes();
            totalUploaded += upload.getUploadedBytes();
        }
        // The multiply comes before the divide: 50 of 200 bytes gives 5000 / 200 = 25. An empty
        // list or unknown sizes give 0 rather than a division by zero.
        int percent = totalSize > 0 ? (int) (100 * totalUploaded / totalSize) : 0;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_white)
                .setContentTitle(String.format(Locale.US, "Uploading %d %s", uploads.size(), uploads.size() == 1 ? "file" : "files"))
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void showCompletedNotification(List<UploadInfo> uploads) {
        logger.Info("UploadNotificationManager: %d upload(s) finished", uploads.size());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_white)
                .setContentTitle(String.format(Locale.US, "Uploaded %d %s", uploads.size(), uploads.size() == 1 ? "file" : "files"))
                .setOngoing(false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
