/*
 * Takes a snapshot of a media3 Download and exposes it to WebView script through
 * @JavascriptInterface getters. Instances can only be made by fromExoDownload, which fills the
 * URI, file path, title, sizes, state and reason. Fields it does not fill keep Java defaults (0 or
 * null), and their getters return those. isTerminalState prefers the wrapped Download, and
 * toString turns status and reason into text through ExoDownloadHelper.
 */
package es.prilevel.tv.download;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.exoplayer.offline.Download;

import es.prilevel.tv.download.exo.ExoDownloadHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class ManagerDownloadInfo {
    private long bytesDownloaded;
    private String description;
    private int destination;
    private String hint;
    private int id;
    private int lastModified;
    private String localFilename;
    private String localUri;
    private String mediaProviderUri;
    private String mediaType;
    private int reason;
    private int status;
    private String title;
    private long totalSize;
    private String uri;
    private Download download;

    private ManagerDownloadInfo() { }

    @Nullable
    public static ManagerDownloadInfo fromExoDownload(Download download) {
        // Returns null when there is no download or it has no customCacheKey, because the local
        // file path is built from that key.
        if (download == null || download.request.customCacheKey == null)
            return null;
        ManagerDownloadInfo managerDownloadInfo = new ManagerDownloadInfo();
        managerDownloadInfo.uri = download.request.uri.toString();
        // The cache key is treated as a file path; localUri is the path part of its file: URI,
        // which File.toURI ends with a slash when the path is an existing directory.
        File file = new File(download.request.customCacheKey);
        managerDownloadInfo.localFilename = file.getAbsolutePath();
        managerDownloadInfo.localUri = file.toURI().getPath();
        // The request's custom data, decoded as UTF-8, becomes the title, and the description
        // copies it; both stay null when there is no data.
        if (download.request.data != null)
            managerDownloadInfo.title = new String(download.request.data, StandardCharsets.UTF_8);
        managerDownloadInfo.description = managerDownloadInfo.title;
        // C.LENGTH_UNSET (-1) stays -1.
        managerDownloadInfo.totalSize = download.contentLength;
        managerDownloadInfo.bytesDownloaded = download.getBytesDownloaded();
        managerDownloadInfo.status = download.state;
        // A failed download reports failureReason, and every other state reports stopReason.
        managerDownloadInfo.reason = download.state == Download.STATE_FAILED ? download.failureReason : download.stopReason;
        managerDownloadInfo.download = download;
        return managerDownloadInfo;
    }

    @JavascriptInterface
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    @JavascriptInterface
    public String getDescription() {
        return description;
    }

    @JavascriptInterface
    public int getDestination() {
        return destination;
    }

    @JavascriptInterface
    public String getHint() {
        return hint;
    }

    @JavascriptInterface
    public int getId() {
        return id;
    }

    @JavascriptInterface
    public int getLastModified() {
        return lastModified;
    }

    @JavascriptInterface
    public String getLocalFilename() {
        return localFilename;
    }

    @JavascriptInterface
    public String getLocalUri() {
        return localUri;
    }

    @JavascriptInterface
    public String getMediaProviderUri() {
        return mediaProviderUri;
    }

    @JavascriptInterface
    public String getMediaType() {
        return mediaType;
    }

    @JavascriptInterface
    public int getReason() {
        return reason;
    }

    @JavascriptInterface
    public int getStatus() {
        return status;
    }

    @JavascriptInterface
    public String getTitle() {
        return title;
    }

    @JavascriptInterface
    public long getTotalSize() {
        return totalSize;
    }

    @JavascriptInterface
    public String getUri() {
        return uri;
    }

    public boolean isTerminalState() {
        // Defers to the wrapped Download when present, and otherwise treats only completed and
        // failed as terminal.
        if (this.download != null)
            return this.download.isTerminalState();
        return this.status == Download.STATE_COMPLETED || this.status == Download.STATE_FAILED;
    }

    @NonNull
    @Override
    public String toString() {
        // The status and reason are turned into readable text for the log line, while the other
        // fields are printed as stored.
        String humanStatus = ExoDownloadHelper.backgroundTransferStatusToString(status, reason);
        return String.format("\nManagerDownloadInfo:\nID: %s \nURI: %s \nTitle: %s \nDescription: %s \nLocalURI: %s \nStatus: %s",
                id, uri, title, description, localUri, humanStatus);
    }
}
