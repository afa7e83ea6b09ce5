/*
 * Runs the shared DownloadManager as a foreground service and builds its notifications. It keeps
 * one progress notification for named downloads and posts a separate notification when each named
 * download completes or fails. Downloads whose request data decodes to a blank name are left out
 * of both. The manager, tracker and notification helper come lazily from the application's
 * download helper. The listener is attached in onCreate and detached in onDestroy, and each time
 * the base service rebuilds the foreground notification the tracker is also asked to report
 * progress.
 */
package es.prilevel.tv.download.exo;

import android.app.Notification;
import android.os.Build;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.R;
import es.prilevel.tv.download.DownloadNotificationHelper;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.logging.ILogger;

import java.util.ArrayList;
import java.util.List;

public class ExoDownloadService extends DownloadService {

    /**
     * The same channel id is passed to the base service, which creates the channel, and to the
     * notification helper; a description resource of 0 means the channel gets no description.
     */
    private static final String CHANNEL_ID = "download_channel";
    /**
     * Job id used by PlatformScheduler to restart downloads once their requirements are met.
     */
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 413;
    /**
     * Per-download notification ids start after the foreground id, so they never replace the
     * progress notification. The counter is static and goes on across service instances, so a
     * new instance's notifications don't replace earlier ones still shown.
     */
    private static int nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;

    private DownloadManager downloadManager;
    private DownloadNotificationHelper notificationHelper;
    private ExoDownloadTracker downloadTracker;
    private ILogger logger;

    public ExoDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.download_notification_channel_name,
                0);
    }

    private ExoDownloadTracker getDownloadTracker() {
        if(downloadTracker == null){
            MainApp app = (MainApp) getApplication();
            downloadTracker = app.getExoDownloadHelper().getDownloadTracker();
        }
        return downloadTracker;
    }

    private DownloadNotificationHelper getNotificationHelper(){
        if(notificationHelper == null){
            notificationHelper = new DownloadNotificationHelper(this, getDownloadManager(),CHANNEL_ID);
        }
        return notificationHelper;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        if(downloadManager == null){
            MainApp app = (MainApp) getApplication();
            downloadManager = app.getExoDownloadHelper().getDownloadManager();
        }
        return downloadManager;
    }

    @Override
    protected PlatformScheduler getScheduler() {
        // Below Lollipop this returns null, which leaves no scheduler to restart the service when
        // requirements become met.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger = AppLogger.getLogger(this.getApplicationContext());
        logger.Info("ExoDownloadService.onCreate");
        // The listener is attached after super.onCreate, which sets up the base service's own
        // handling of the manager.
        this.getDownloadManager().addListener(downloadListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.Info("ExoDownloadService.onDestroy");
        // If downloads are paused when the service stops, the progress notification is posted
        // again under the foreground id, so it stays visible after the service has gone.
        if(this.getDownloadManager().getDownloadsPaused()){
            List<Download> downloads = this.getDownloadManager().getCurrentDownloads();
            Notification notification = getForegroundNotification(downloads,0);
            NotificationUtil.setNotification(this,FOREGROUND_NOTIFICATION_ID,notification);
        }
        this.getDownloadManager().removeListener(downloadListener);
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        // The base service calls this at each notification update interval while downloads run,
        // which also drives the tracker's progress broadcasts.
        this.getDownloadTracker().reportProgress();

        StringBuilder filename = new StringBuilder();
        List<Download> downloadsForNotification = new ArrayList<>();
        // Only downloads with a non-blank name are shown, one name per line. For example, names
        // "a" and "" give the text "a\n" and a list with one download.
        for (Download d : downloads) {
            String notificationFileName = Util.fromUtf8Bytes(d.request.data);
            if(!notificationFileName.trim().isEmpty()) {
                downloadsForNotification.add(d);
                filename.append(notificationFileName).append('\n');
            }
        }
        String contentText = filename.toString();
        DownloadNotificationHelper notificationHelper = this.getNotificationHelper();
        return notificationHelper.buildProgressNotification(R.drawable.icon_white, null, contentText, downloadsForNotification);
    }

    private final DownloadManager.Listener downloadListener = new DownloadManager.Listener() {
        @Override
        public void onDownloadChanged(
                DownloadManager downloadManager, Download download, Exception finalException) {
            // Non-terminal changes need nothing here, because progress is shown through the
            // foreground notification.
            if (download.isTerminalState()) {
                String notificationFileName = Util.fromUtf8Bytes(download.request.data);
                if(notificationFileName.trim().isEmpty()) return;

                Notification notification;
                if (download.state == Download.STATE_COMPLETED) {
                    DownloadNotificationHelper helper = getNotificationHelper();
                    notification = helper.buildDownloadCompletedNotification(
                                    R.drawable.icon_white,
                                    null,
                                    notificationFileName);
                } else if (download.state == Download.STATE_FAILED) {
                    DownloadNotificationHelper helper = getNotificationHelper();
                    notification = helper.buildDownloadFailedNotification(
                                    R.drawable.icon_white,
                                    null,
                                    notificationFileName);
                } else {
                    return;
                }
                // Each completion or failure takes a fresh id, so every finished download keeps
                // its own notification.
                int id = nextNotificationId++;
                NotificationUtil.setNotification(ExoDownloadService.this, id, notification);
            }
        }
    };
}
