/*
 * Builds and keeps the download stack the app shares: one database provider, one SimpleCache in
 * its own folder with a size-capped evictor, an OkHttp-backed upstream, and a DownloadManager with
 * its tracker. The cache and the database provider are created on their first getter call and
 * reused after that. getDownloadManager and getDownloadTracker both go through
 * initDownloadManager, which wires the cache, the download index and the downloader factory
 * together on first use. Each download the manager runs is wrapped in KeyPathDownloader, which
 * copies the finished bytes out of the cache. The class also turns download state and failure
 * codes into text for WebView JavaScript.
 */
package es.prilevel.tv.download.exo;

import android.content.Context;
import android.webkit.JavascriptInterface;

import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.ExoDatabaseProvider;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.Downloader;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;

/**
 * Controlador de descargas basado en ExoPlayer.
 */
public class ExoDownloadHelper {

    private final Context context;
    private final OkHttpClient okHttpClient;

    /**
     * Created on the first getDownloadCache call and then reused, because SimpleCache allows only
     * one instance per folder within a process.
     */
    private SimpleCache downloadCache;
    private String userAgent;

    private DatabaseProvider databaseProvider;
    private DownloadManager downloadManager;
    private ExoDownloadTracker downloadTracker;

    public ExoDownloadHelper(Context context, OkHttpClient client) {
        this.context = context;
        this.okHttpClient = client;
        this.userAgent = Util.getUserAgent(context, "Emby");
    }


    /**
     * The same provider backs both the download index and the cache, so both keep their records in
     * one database.
     */
    private DatabaseProvider getDatabaseProvider() {
        if(databaseProvider == null)
            databaseProvider = new ExoDatabaseProvider(context);
        return databaseProvider;
    }

    /**
     * Each call wraps the shared client in a new factory, so every network read uses the same
     * connection pool and user agent.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new OkHttpDataSource.Factory(this.okHttpClient).setUserAgent(this.userAgent);
    }

    /**
     * Only a failure with an unknown reason yields text; every other pair gives an empty string,
     * and backgroundTransferStatusToString then adds no suffix.
     */
    private static String getReasonString(int state, int reason) {
        if(state == Download.STATE_FAILED && reason == Download.FAILURE_REASON_UNKNOWN) return "FAILURE_REASON_UNKNOWN";
        return "";
    }

    private static String getStatusString(int status) {
        switch (status) {
            case Download.STATE_DOWNLOADING:
                return "Downloading";
            case Download.STATE_FAILED:
                return "Failed";
            case Download.STATE_QUEUED:
                return "Queued";
            case Download.STATE_REMOVING:
                return "Removing";
            case Download.STATE_RESTARTING:
                return "Restarting";
            case Download.STATE_STOPPED:
                return "Stopped";
            case Download.STATE_COMPLETED:
                return "Completed";
            // States not listed here map to "Unknown".
            default:
                return "Unknown";
        }
    }

    /**
     * For example, (STATE_FAILED, FAILURE_REASON_UNKNOWN) gives "Failed - FAILURE_REASON_UNKNOWN",
     * while (STATE_COMPLETED, any reason) gives just "Completed".
     */
    @JavascriptInterface
    public static String backgroundTransferStatusToString(int status, int reason) {
        String statusString = getStatusString(status);
        String reasonString = getReasonString(status, reason);
        return String.format("%s%s", statusString, (reasonString.length() > 0 ? " - " + reasonString : reasonString));
    }

    /**
     * The method is synchronized so two threads asking at the same time cannot build two managers.
     * The tracker is built together with the manager because its constructor registers it as a
     * listener, and registering twice would report every change twice.
     */
    private synchronized void initDownloadManager() {
        if(downloadManager == null) {
            DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
            // Upstream reads go through OkHttp and are written into the download cache. A fragment
            // size of Long.MAX_VALUE stops CacheDataSink from splitting a resource across several
            // cache files.
            CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                    .setCache(getDownloadCache())
                    .setUpstreamDataSourceFactory(buildHttpDataSourceFactory())
                    .setCacheWriteDataSinkFactory(new CacheDataSink.Factory().setCache(getDownloadCache()).setFragmentSize(Long.MAX_VALUE))
                    .setCacheKeyFactory(CacheKeyFactory.DEFAULT);
            DefaultDownloaderFactory downloaderFactory = new DefaultDownloaderFactory(dataSourceFactory);
            // Every request's downloader is wrapped, so the copy to the key path runs for every
            // download that has a custom cache key.
            downloadManager = new DownloadManager(context, downloadIndex, request -> new KeyPathDownloader(downloaderFactory.createDownloader(request), request, getDownloadCache()));
            downloadTracker = new ExoDownloadTracker(context, downloadManager);
        }
    }

    public Cache getDownloadCache() {
        if(downloadCache == null) {
            // media3 1.8.0 deletes every file in its cache folder that it did not write, so the cache
            // has a folder of its own instead of the app's files folder (logs, subtitle font).
            File cacheFolder = new File(context.getFilesDir(), "downloads");
            if(SimpleCache.isCacheFolderLocked(cacheFolder)){
                // media3 1.8.0 has no public SimpleCache.unlockFolder, so the stale lock is not released here.
            }
            // The cap is 50 × 1024 × 1024 = 52,428,800 bytes. The evictor only counts spans whose
            // key resolves inside context.getCacheDir().
            downloadCache = new SimpleCache(cacheFolder,new CustomCacheEvictor(context,50L * 1024 * 1024), getDatabaseProvider());
        }
        return downloadCache;
    }

    public DownloadManager getDownloadManager() {
        this.initDownloadManager();
        return downloadManager;
    }

    ExoDownloadTracker getDownloadTracker() {
        this.initDownloadManager();
        return downloadTracker;
    }

    /**
     * media3 1.8.0 keeps downloaded bytes in the cache's own span files, while the app reads a
     * finished download at its request's customCacheKey path: once the download is done, its bytes
     * are copied there and dropped from the cache.
     */
    private static class KeyPathDownloader implements Downloader {
        private final Downloader downloader;
        private final DownloadRequest request;
        private final Cache cache;

        KeyPathDownloader(Downloader downloader, DownloadRequest request, Cache cache) {
            this.downloader = downloader;
            this.request = request;
            this.cache = cache;
        }

        @Override
        public void download(ProgressListener progressListener) throws IOException, InterruptedException {
            // The wrapped download runs first. If it throws or is cancelled, the exception
            // propagates and nothing is copied or removed.
            downloader.download(progressListener);
            // Without a custom key there is no target path, so the bytes stay in the cache.
            if (request.customCacheKey == null) {
                return;
            }
            // The custom key is used directly as a filesystem path; missing parent folders are
            // created before writing.
            File target = new File(request.customCacheKey);
            if (target.getParentFile() != null) {
                //noinspection ResultOfMethodCallIgnored
                target.getParentFile().mkdirs();
            }
            // The DataSpec key is set to the custom key so the cache lookup uses the same key the
            // downloader wrote under, rather than one derived from the URI.
            DataSpec dataSpec = new DataSpec.Builder().setUri(request.uri).setKey(request.customCacheKey).build();
            // Without an upstream the data source reads only what the cache holds.
            try (InputStream input = new DataSourceInputStream(new CacheDataSource.Factory().setCache(cache).createDataSource(), dataSpec);
                 OutputStream output = new FileOutputStream(target)) {
                // FileOutputStream truncates any existing file at the target, so a rerun replaces
                // the previous copy.
                ByteStreams.copy(input, output);
            }
            // Removal happens only after the copy finishes; if the copy throws, the cached bytes
            // remain for another attempt.
            cache.removeResource(request.customCacheKey);
        }

        @Override
        public void cancel() {
            downloader.cancel();
        }

        @Override
        public void remove() {
            downloader.remove();
        }
    }
}
