/*
 * Lets WebView JavaScript queue downloads and list current ones, on top of the DownloadManager
 * held by the application's shared helper. Each queue call builds a request from a media item
 * whose custom cache key is the target file path. It then applies the network requirement from app
 * settings and hands the request to ExoDownloadService. The filename stored in the request data
 * later decides whether the service shows notifications and whether the tracker counts the
 * download. The helper is fetched from the application object on first use and then kept.
 */
package es.prilevel.tv.download.exo;

import android.content.Context;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.download.ManagerDownloadInfo;
import es.prilevel.tv.download.ManagerDownloadInfoList;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AppSettings;

import java.io.IOException;
import java.util.List;

public class ExoDownloadManager {
    private final ILogger Logger;
    private final Context context;
    private ExoDownloadHelper exoDownloadHelper;

    public ExoDownloadManager(Context context, ILogger logger) {
        this.context = context;
        Logger = logger;
    }

    /**
     * Fetched from the application object on first use, which requires the application to be a
     * MainApp.
     */
    private ExoDownloadHelper exoDownloadHelper(){
        if(this.exoDownloadHelper == null)
            this.exoDownloadHelper = ((MainApp)context.getApplicationContext()).getExoDownloadHelper();
        return this.exoDownloadHelper;
    }

    private DownloadManager downloadManager() {
        return exoDownloadHelper().getDownloadManager();
    }

    /**
     * The target path becomes the custom cache key, which KeyPathDownloader later uses as the
     * destination of the finished file.
     */
    private DownloadHelper getDownloadHelper(Uri url, String targetFile) {
        return DownloadHelper.forMediaItem(this.context,
                new MediaItem.Builder()
                        .setUri(url)
                        .setCustomCacheKey(targetFile)
                        .build());
    }

    private AppSettings syncSettings(){
        return new AppSettings(context);
    }
    /**
     * The wifi-only setting maps to NETWORK_UNMETERED; otherwise 0 sets no requirement. Paused
     * downloads are resumed so the request about to be queued can start.
     */
    private void setDownloadSettings() {
        AppSettings settings = syncSettings();
        DownloadManager dm = downloadManager();
        int requirements = settings.getSyncOnlyOnWifi() ? Requirements.NETWORK_UNMETERED : 0;
        dm.setRequirements(new Requirements(requirements));
        if(dm.getDownloadsPaused()) {
            dm.resumeDownloads();
        }
    }

    @JavascriptInterface
    public ManagerDownloadInfoList getCurrentDownloads() {
        List<Download> activeDownloads = downloadManager().getCurrentDownloads();
        ManagerDownloadInfoList downloadList = new ManagerDownloadInfoList();
        for (Download d : activeDownloads) {
            downloadList.add(ManagerDownloadInfo.fromExoDownload(d));
        }
        return downloadList;
    }

    @JavascriptInterface
    public ManagerDownloadInfo queueDownload(String downloadUrlStr, String targetFile, String filename, boolean completionSoundEnabled, String directory) {
        return queueDownload(downloadUrlStr, targetFile, null, filename, completionSoundEnabled, directory);
    }

    /**
     * With a null taskId, DownloadHelper derives the request id itself; a numeric taskId later
     * lets the tracker find the local item by id instead of by path.
     */
    public ManagerDownloadInfo queueDownload(String downloadUrlStr, String targetFile, String taskId, String filename, boolean completionSoundEnabled, String directory) {
        try {
            Logger.Info("AndroidDownloadManager.queueDownload %s", targetFile);
            Uri downloadUrl = Uri.parse(downloadUrlStr);
            // An empty name becomes "...". The service still shows "..." in its notifications, but
            // the tracker skips its success handling for that name.
            if(filename == null || filename.length() == 0) filename = "...";
            // With the sound off no filename is attached, and the tracker and service then treat
            // the request as a background download.
            byte[] data = completionSoundEnabled ? Util.getUtf8Bytes(filename) : null;
            DownloadHelper downloadHelper = this.getDownloadHelper(downloadUrl, targetFile);
            DownloadRequest downloadRequest;
            if (taskId == null) {
                downloadRequest = downloadHelper.getDownloadRequest(data);
            } else {
                downloadRequest = downloadHelper.getDownloadRequest(taskId, data);
            }
            Logger.Info("DownloadManager.Request %s", downloadUrl.toString());
            this.setDownloadSettings();
            // The final argument starts the service in the foreground; queueInternalDownload
            // passes false.
            DownloadService.sendAddDownload(context, ExoDownloadService.class, downloadRequest, true);
            // The add request reaches the service asynchronously, so the index may not hold this
            // download yet.
            DownloadIndex index = downloadManager().getDownloadIndex();
            Download download = null;
            try {
                download = index.getDownload(downloadRequest.id);
            } catch (IOException e) {
                Logger.ErrorException("Error retrieving download", e);
            }
            if (download == null) {
                // The fallback reports the request as queued, with both timestamps set to now and
                // the content length unknown.
                long time = System.currentTimeMillis();
                download = new Download(downloadRequest, Download.STATE_QUEUED, time, time, C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE);
            }
            return ManagerDownloadInfo.fromExoDownload(download);
        }catch (Exception ex) {
            // The error is logged and rethrown, so the JavaScript caller still sees the failure.
            Logger.ErrorException("Error in queueDownload", ex);
            throw ex;
        }
    }

    @JavascriptInterface
    public void queueInternalDownload(String downloadUrlStr, String targetFile){
        try {
            Logger.Info("AndroidDownloadManager.queueInternalDownload %s", targetFile);
            Uri downloadUrl = Uri.parse(downloadUrlStr);
            DownloadHelper downloadHelper = this.getDownloadHelper(downloadUrl, targetFile);
            // Null data marks this as a background download, so it shows no notification and stays
            // out of the progress report.
            DownloadRequest downloadRequest =downloadHelper.getDownloadRequest(null);
            this.setDownloadSettings();
            DownloadService.sendAddDownload(context, ExoDownloadService.class, downloadRequest, false);
        }catch (Exception ex) {
            Logger.ErrorException("Error in queueInternalDownload", ex);
            throw ex;
        }
    }
}
