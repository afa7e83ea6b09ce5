/*
 * Listens to the DownloadManager and keeps two maps keyed by request id: named downloads still
 * running, and named downloads finished since all activity last ended. After each change it
 * averages their percentages and, if download progress is enabled in settings, broadcasts a
 * JavaScript call through LocalBroadcastManager. On a terminal state it also updates the matching
 * local item on a background task. A failure undoes the media store insert, marks the item failed
 * and removes the download. A success finishes the insert, reports the transfer to the server and
 * marks the item completed or completed with error. Downloads whose request data decodes to an
 * empty string count as background downloads and stay out of both maps.
 */
package es.prilevel.tv.download.exo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.data.AndroidFileRepository;
import es.prilevel.tv.sync.data.SyncJobStatus;
import es.prilevel.tv.sync.data.database.AndroidLocalDatabase;
import es.prilevel.tv.sync.data.database.LocalItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ExoDownloadTracker implements DownloadManager.Listener {
    /**
     * Each change replaces the stored Download, so the average always uses the latest percentage
     * of each download.
     */
    private final HashMap<String, Download> activeDownloads = new HashMap<>();
    private final HashMap<String, Download> completedDownloads = new HashMap<>();

    private final Context context;
    private final ILogger logger;
    final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;

    public ExoDownloadTracker(Context ctx, DownloadManager downloadManager) {
        context = ctx;
        logger = AppLogger.getLogger(context);
        this.localDatabase = new AndroidLocalDatabase(context, logger);
        this.fileRepository = new AndroidFileRepository(context, logger);
        // Registering in the constructor means each instance listens exactly once; the helper
        // builds only one instance.
        downloadManager.addListener(this);
    }

    private boolean checkIsBackgroundDownload(Download download){
        return Util.fromUtf8Bytes(download.request.data).isEmpty();
    }

    private ConnectionManager connectionManager(){
        MainApp app = (MainApp)context.getApplicationContext();
        return app.getConnectionManager();
    }

    /**
     * A numeric request id is taken as the local item id; any other id falls back to a lookup by
     * target path. For example, "42" finds item 42, while a URI-like id is matched through
     * customCacheKey.
     */
    private LocalItem getLocalItem(Download download) {
        LocalItem localItem;
        try {
            int id = Integer.parseInt(download.request.id);
            localItem = localDatabase.getLocalItem(id);
        } catch (NumberFormatException e) {
            localItem = localDatabase.getLocalItemWithLocalPath(download.request.customCacheKey);
        }
        return localItem;
    }

    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
        // Named downloads still in progress are stored and reported on every change; background
        // downloads are ignored until they end.
        if (!download.isTerminalState()) {
            if (!checkIsBackgroundDownload(download)) {
                activeDownloads.put(download.request.id, download);
                reportProgress();
            }
            return;
        }

        String filename = null;
        if(download.request.data != null)
            filename = Util.fromUtf8Bytes(download.request.data);

        // Failures are handled whatever the name. Success handling needs a real name, so
        // background downloads and "..." downloads finish without a local item update.
        if (download.state == Download.STATE_FAILED) {
            onDownloadFailed(downloadManager, download);
        } else if(filename != null && filename.length() != 0 && !filename.equalsIgnoreCase("...")) {
            onSuccessfulDownload(download);
        }
    }

    @Override
    public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        activeDownloads.remove(download.request.id);
        completedDownloads.remove(download.request.id);
        reportProgress();
    }

    @Override
    public void onIdle(DownloadManager downloadManager) {
        // Clearing both maps once everything is idle makes the next report show zero downloads.
        activeDownloads.clear();
        completedDownloads.clear();
        reportProgress();
    }

    @Override
    public void onInitialized(DownloadManager downloadManager) {
        DownloadIndex index = downloadManager.getDownloadIndex();
        DownloadCursor cursor;
        try {
            // Rebuilds the active map from unfinished downloads kept in the index. If the query
            // fails, nothing is restored and no progress is sent.
            cursor = index.getDownloads(Download.STATE_DOWNLOADING, Download.STATE_QUEUED, Download.STATE_STOPPED, Download.STATE_RESTARTING);
        } catch (IOException e) {
            logger.ErrorException("Failed to get download cursor for reportProgress", e);
            return;
        }
        if(cursor.moveToFirst()) {
            do {
                Download download = cursor.getDownload();
                if (!checkIsBackgroundDownload(download)) {
                    activeDownloads.put(download.request.id, download);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        reportProgress();
    }

    private void onDownloadFailed(DownloadManager downloadManager, Download download) {
        activeDownloads.remove(download.request.id);
        reportProgress();
        // The failed download is removed from the manager so it is not kept in the index. The
        // local item work runs off the calling thread.
        downloadManager.removeDownload(download.request.id);
        AsyncTask.execute(() -> {
            LocalItem localItem = getLocalItem(download);
            if (localItem == null) { return; }

            fileRepository.removeMediaStoreInsert(context, localItem.LocalPath);
            localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Failed);
        });
    }

    private void onSuccessfulDownload(Download download) {
        activeDownloads.remove(download.request.id);
        if (!checkIsBackgroundDownload(download)) {
            // Only named downloads join the completed map, so background downloads never count
            // toward the batch.
            completedDownloads.put(download.request.id, download);
        }
        reportProgress();

        AsyncTask.execute(() -> {
            LocalItem localItem  = getLocalItem(download);
            if (localItem == null) { return; }
            fileRepository.finishMediaStoreInsert(context, localItem.LocalPath);

            // The item's status is set in the server callback: Completed on success,
            // CompletedWithError if the report fails.
            connectionManager().getApiClient(localItem.ServerId)
                    .reportSyncJobItemTransferred(localItem.SyncJobItemId, new Response<String>() {
                @Override
                public void onResponse(String response) {
                    localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.Completed);
                }

                @Override
                public void onError(Exception ex) {
                    localDatabase.updateSyncStatusForItem(localItem, SyncJobStatus.CompletedWithError);
                }
            });
        });
    }


    /**
     * The output is the number of tracked downloads, the number completed, and the average
     * percentage. For example, one download at 50% and one completed at 100% give 2, 1 and
     * 75.000000. An unset percentage adds nothing but still counts in the divisor, so unset plus
     * 80% gives 40.
     */
    public void reportProgress() {
        AppSettings settings = new AppSettings(context);
        if(!settings.getDownloadProgressEnabled())return;
        ArrayList<Download> allDownloads = new ArrayList<>();
        allDownloads.addAll(activeDownloads.values());
        allDownloads.addAll(completedDownloads.values());

        float totalPercentDownloaded = 0.0f;
        for (Download d : allDownloads) {
            float percent = d.getPercentDownloaded();
            if(percent != C.PERCENTAGE_UNSET) {
                totalPercentDownloaded += d.getPercentDownloaded();
            }
        }
        float avgPercentDisplay = allDownloads.isEmpty() ? 0f : totalPercentDownloaded / allDownloads.size();
        // Locale.US keeps a dot as decimal separator so the generated JavaScript stays valid
        String script = String.format(Locale.US,
                "if(window.LocalSync){window.LocalSync.onProgress(%d,%d,%f);}",
                allDownloads.size(),
                completedDownloads.size(),
                avgPercentDisplay);
        Intent intent = new Intent("es.prilevel.tv.ACTION_SEND_MESSAGE");
        intent.putExtra("message", script);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
        // Once no download is active, the completed map is cleared after this report, so the next
        // batch starts counting from zero.
        if(activeDownloads.isEmpty()) {
            completedDownloads.clear();
        }
    }
}
