/*
 * Builds notifications for download progress and for completed or failed downloads, and also acts
 * as the broadcast receiver for the Pause and Resume buttons on those notifications. The
 * constructor creates package-scoped pause and resume PendingIntents and registers this object, on
 * the application context, for those two actions. onReceive turns each action into a pause-all or
 * resume-all command for ExoDownloadService. buildProgressNotification reduces the current
 * download list to a title, an averaged percentage and a MB summary. Every build method then picks
 * Pause or Resume according to whether the DownloadManager is currently paused.
 */
package es.prilevel.tv.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;

import es.prilevel.tv.R;
import es.prilevel.tv.download.exo.ExoDownloadService;
import es.prilevel.tv.media.ResourceHelper;

import java.util.List;
import java.util.Locale;

/** Helper for creating download notifications. */
public class DownloadNotificationHelper extends BroadcastReceiver {

    /**
     * Passing this as the title id gives an end-state notification no title at all.
     */
    private static final int NULL_STRING_ID = 0;

    /**
     * Both PendingIntents share this request code but stay distinct, because PendingIntent
     * matching compares the intent actions, and those differ.
     */
    private static final int REQUEST_CODE = 111;
    /**
     * Custom broadcast actions that only this receiver listens for; onReceive maps them to
     * DownloadService commands.
     */
    private static final String ACTION_PAUSE_ALL =
            "androidx.media3.exoplayer.downloadService.action.PAUSE_DOWNLOADS";
    private static final String ACTION_RESUME_ALL =
            "androidx.media3.exoplayer.downloadService.action.RESUME_DOWNLOADS";

    private final Context context;
    private final PendingIntent pauseIntent;
    private final PendingIntent resumeIntent;
    private final DownloadManager downloadManager;
    private final String channelId;
    private final int mNotificationColor;

    /**
     * @param context A context.
     * @param channelId The id of the notification channel to use.
     */
    public DownloadNotificationHelper(Context context, DownloadManager downloadManager, String channelId) {
        // The application context is kept so that the receiver registration and PendingIntents are
        // not tied to the caller's shorter-lived context.
        this.context = context.getApplicationContext();
        this.downloadManager = downloadManager;
        this.channelId = channelId;
        this.mNotificationColor = ResourceHelper.getThemeColor(this.context, R.attr.colorPrimary, Color.DKGRAY);

        String packageName = this.context.getPackageName();
        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_CANCEL_CURRENT alone;
        // that flag replaces any earlier PendingIntent with the same request code and action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pauseIntent = PendingIntent.getBroadcast(this.context,
                    REQUEST_CODE,
                    new Intent(ACTION_PAUSE_ALL).setPackage(packageName),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            resumeIntent = PendingIntent.getBroadcast(this.context,
                    REQUEST_CODE,
                    new Intent(ACTION_RESUME_ALL).setPackage(packageName),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }  else {
            pauseIntent =  PendingIntent.getBroadcast(this.context,
                    REQUEST_CODE,
                    new Intent(ACTION_PAUSE_ALL).setPackage(packageName),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            resumeIntent =  PendingIntent.getBroadcast(this.context,
                    REQUEST_CODE,
                    new Intent(ACTION_RESUME_ALL).setPackage(packageName),
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PAUSE_ALL);
        filter.addAction(ACTION_RESUME_ALL);
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app, which matches the
        // package-restricted intents built above.
        ContextCompat.registerReceiver(this.context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private Notification buildEndStateNotification(
            int iconDrawableId,
            PendingIntent contentIntent,
            String message,
            int titleStringId) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(iconDrawableId);
        // titleStringId is resolved only when it is not NULL_STRING_ID; otherwise the title is
        // null.
        notificationBuilder.setContentTitle(
                titleStringId == NULL_STRING_ID ? null : context.getResources().getString(titleStringId));
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setColor(mNotificationColor);
        notificationBuilder.setContentText(message);
        // End-state notifications can be dismissed and show their timestamp, unlike progress
        // notifications.
        notificationBuilder.setOngoing(false);
        notificationBuilder.setShowWhen(true);
        return notificationBuilder.build();
    }

    private Notification buildNotification(
            int iconDrawableId,
            PendingIntent contentIntent,
            String message,
            String title,
            int maxProgress,
            int currentProgress,
            boolean indeterminateProgress,
            boolean ongoing,
            boolean showWhen) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(iconDrawableId);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setColor(mNotificationColor);
        // BigTextStyle lets a long message expand across several lines; a null message clears the
        // style, and no content text is shown.
        notificationBuilder.setStyle(message == null ? null : new NotificationCompat.BigTextStyle().bigText(message));
        notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress);
        notificationBuilder.setOngoing(ongoing);
        notificationBuilder.setShowWhen(showWhen);
        // The button is chosen from the paused state at build time, so a notification has to be
        // rebuilt after pausing or resuming before its button changes.
        if (downloadManager.getDownloadsPaused()) {
            notificationBuilder.addAction(0, "Resume", resumeIntent);
        } else {
            notificationBuilder.addAction(0, "Pause", pauseIntent);
        }
        return notificationBuilder.build();
    }

    /**
     * Returns a notification for a completed download.
     */
    public Notification buildDownloadCompletedNotification(
            int smallIcon, PendingIntent contentIntent, String message) {
        return buildEndStateNotification(smallIcon, contentIntent, message, R.string.download_completed);
    }

    /**
     * Returns a notification for a failed download.
     */
    public Notification buildDownloadFailedNotification(
            int smallIcon, PendingIntent contentIntent, String message) {
        return buildEndStateNotification(smallIcon, contentIntent, message, R.string.download_failed);
    }

    /**
     * Returns a notification for an ongoing download.
     */
    @OptIn(markerClass = UnstableApi.class)
    public Notification buildProgressNotification(
            int smallIcon, PendingIntent contentIntent, String message, List<Download> downloads) {
        float totalPercentage = 0;
        boolean downloadingContent = false;
        boolean removing = false;
        int downloadTaskCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        boolean haveDownloadedBytes = false;
        long totalBytes = 0;
        long bytesDownloaded = 0;
        for (int i = 0; i < downloads.size(); i++) {
            Download download = downloads.get(i);
            // Downloads being removed are left out of the count and the progress, and only decide
            // the fallback title.
            if (download.state == Download.STATE_REMOVING) {
                removing = true;
                continue;
            }
            // Queued downloads count only while all downloads are paused, so paused work stays in
            // the item count and the progress.
            boolean pausedQueuedTask =
                    downloadManager.getDownloadsPaused()
                            && download.state == Download.STATE_QUEUED;
            boolean isDownloadContentTask = download.state == Download.STATE_DOWNLOADING
                    || download.state == Download.STATE_RESTARTING
                    || pausedQueuedTask;

            if (isDownloadContentTask) {
                float downloadPercentage = download.getPercentDownloaded();
                // A task with an unknown percentage still counts in downloadTaskCount, so it pulls
                // the average down, e.g. 50% plus one unknown gives 25.
                if (downloadPercentage != C.PERCENTAGE_UNSET) {
                    totalPercentage += downloadPercentage;
                    allDownloadPercentagesUnknown = false;
                }
                if (download.contentLength != C.LENGTH_UNSET) {
                    totalBytes += download.contentLength;
                }
                bytesDownloaded += download.getBytesDownloaded();
                // This checks the running total of downloaded bytes, so it turns true from the
                // first task with any bytes onward.
                haveDownloadedBytes |= bytesDownloaded > 0;
                downloadTaskCount++;
                downloadingContent = true;
            }
        }

        String title = null;
        int progress = 0;
        boolean indeterminate = true;
        if (downloadingContent) {
            title = String.format(Locale.US, "Downloading %d %s", downloadTaskCount, downloadTaskCount > 1 ? "items" : "item");
            // The average is truncated, e.g. 50% and 75% give 125 / 2 = 62.5, shown as 62.
            progress = (int) (totalPercentage / downloadTaskCount);
            // The bar is indeterminate only when no task reports a percentage and some bytes have
            // arrived; with no percentage and no bytes it shows a determinate 0.
            indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;
            // The caller's message gets the percentage and decimal megabytes appended, e.g. a null
            // message, 62, 150000000 and 400000000 bytes give "62% (150 MB/400 MB)".
            message = (message == null ? "" : message) + progress + "%";
            message += " (" + (int) (bytesDownloaded / 1000000) + " MB/" + (int) (totalBytes / 1000000) +" MB)";
        } else if (removing) {
            title = "Removing Downloads";
        }
        return buildNotification(
                smallIcon,
                contentIntent,
                message,
                title,
                /* maxProgress= */ 100,
                progress,
                indeterminate,
                /* ongoing= */ !downloadManager.getDownloadsPaused(),
                /* showWhen= */ false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The context passed to onReceive is used to send the command to ExoDownloadService.
        if (ACTION_PAUSE_ALL.equals(action)) {
            DownloadService.sendPauseDownloads(context, ExoDownloadService.class, true);
        } else if (ACTION_RESUME_ALL.equals(action)) {
            DownloadService.sendResumeDownloads(context, ExoDownloadService.class, true);
        }
    }
}
