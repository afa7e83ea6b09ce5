/*
 * Extends the local database so that deleting items also removes the matching ExoPlayer download,
 * whose id is the item's local numeric Id written as a string. The constructor takes the download
 * manager from the application object. It then starts a background scan of completed and failed
 * downloads, removing each whose numeric id has no local row or whose customCacheKey file is
 * missing. Each delete override removes downloads first and then delegates the row deletion to the
 * parent class.
 */
package es.prilevel.tv.sync.data.database;

import android.content.Context;
import android.os.AsyncTask;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.model.logging.ILogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExoAwareLocalDatabase extends AndroidLocalDatabase {
    private final DownloadManager downloadManager;
    private final DownloadIndex exoDownloadIndex;

    public ExoAwareLocalDatabase(Context context, ILogger logger) {
        super(context, logger);

        // The application context must be MainApp; any other application class fails this cast.
        this.downloadManager = ((MainApp) context.getApplicationContext()).getExoDownloadHelper().getDownloadManager();
        this.exoDownloadIndex = downloadManager.getDownloadIndex();
        // Runs last, after both fields are set, because the scan reads them.
        this.removeStaleExoDownloads();
    }

    private void deleteExoDownload(LocalItem item) {
        deleteExoDownload(String.valueOf(item.Id));
    }

    /**
     * Failures are logged rather than thrown, so the row deletion that follows still happens.
     */
    private void deleteExoDownload(String downloadId) {
        if(this.downloadManager != null) {
            try {
                this.downloadManager.removeDownload(downloadId);
            } catch (Exception e) {
                logger.ErrorException("Failed to remove ExoPlayer download", e);
            }
        }
    }

    private void removeStaleExoDownloads() {
        // Delete any stale downloads that exist in the ExoPlayer database but not in the
        // localItem table or not in the local file system
        if(this.exoDownloadIndex == null) {
            return;
        }

        DownloadCursor downloads;
        try {
            // Only completed and failed downloads are examined; downloads still in progress are
            // left alone.
            downloads = exoDownloadIndex.getDownloads(Download.STATE_COMPLETED, Download.STATE_FAILED);
        } catch (IOException e) {
            logger.ErrorException("Error remove stale ExoPlayer downloads", e);
            return;
        }

        // An empty cursor is closed here. A non-empty cursor passes to the background task, which
        // closes it after iterating.
        if (downloads.moveToFirst()) {
            ArrayList<String> idsToDelete = new ArrayList<>();
            // Runs off the calling thread, so the constructor returns before the scan ends.
            AsyncTask.execute(() -> {
                do {
                    Download download = downloads.getDownload();
                    DownloadRequest request = download.request;
                    // A continue inside do-while jumps to the loop condition, so the cursor still
                    // advances; downloads without a cache key are kept.
                    if(request.customCacheKey == null) continue;

                    Boolean localItemExists = null;
                    // Ids containing "http" and ids that are not numbers leave the existence check
                    // unset, so only the missing-file test can remove them. For example, id "42"
                    // with no row 42 is removed even if its file exists.
                    if(!request.id.contains("http")) {
                        try {
                            long id = Long.parseLong(request.id);
                            localItemExists = super.getLocalItemExists(id);
                        } catch (NumberFormatException ignored) {

                        }
                    }

                    File file = new File(request.customCacheKey);
                    if((localItemExists != null && !localItemExists) || !file.exists()) {
                        idsToDelete.add(request.id);
                    }
                } while (downloads.moveToNext());
                downloads.close();

                // Removal starts only after the cursor is closed, so the index is not changed
                // while it is being iterated.
                for(String id : idsToDelete) {
                    deleteExoDownload(id);
                }
            });
        } else {
            downloads.close();
        }
    }

    @Override
    public void deleteLocalItem(LocalItem item) {
        deleteExoDownload(item);
        super.deleteLocalItem(item);
    }

    @Override
    public void deleteLocalItem(String localDatabaseId, String itemId) {
        // The row is read before it is deleted because its Id names the download. This lookup
        // accepts only Completed or None rows, so an item in another status keeps its download.
        LocalItem item = super.getLocalItem(localDatabaseId, itemId);
        if(item != null) deleteExoDownload(item);
        super.deleteLocalItem(localDatabaseId, itemId);
    }

    @Override
    public List<LocalItem> deleteLocalItemsAndContainers(String localDatabaseId, List<LocalItem> items) {
        for(LocalItem item : items) {
            deleteExoDownload(item);
        }

        return super.deleteLocalItemsAndContainers(localDatabaseId, items);
    }
}
