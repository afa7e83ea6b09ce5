/*
 * Saves a finished stream recording as a local download for servers the user enabled for it. A
 * caller first checks getStreamRecordEnabled, then hands the temporary file to saveCachedStream.
 * That method rejects items already downloaded or recordings shorter than expected, adds a file
 * extension from the MIME type, resolves the server URL, fetches the item, moves the file into the
 * item's local asset path and reports it as synced. Each failure once the server lookup starts
 * deletes the temporary file; earlier rejections leave it in place. The database, file repository
 * and asset helper built in the constructor are shared by all these steps.
 */
package es.prilevel.tv.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import es.prilevel.tv.MainApp;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.android.ConnectionManager;
import es.prilevel.tv.model.apiclient.ConnectionMode;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.MediaSync;
import es.prilevel.tv.sync.data.AndroidFileRepository;
import es.prilevel.tv.sync.data.LocalAssetHelper;
import es.prilevel.tv.sync.data.SyncJobStatus;
import es.prilevel.tv.sync.data.database.AndroidLocalDatabase;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class StreamRecord {

    /**
     * Fallback MIME-to-extension table, consulted only when the platform MimeTypeMap has no entry
     * for the type.
     */
    private static final Map<String, String> MIME_Map = new HashMap<>();
    static {
        MIME_Map.put("audio/3gpp", "3gpp");
        MIME_Map.put("audio/amr", "amr");
        MIME_Map.put("audio/basic", "snd");
        MIME_Map.put("audio/midi", "mid");
        MIME_Map.put("audio/mobile-xmf", "mxmf");
        MIME_Map.put("audio/mpeg", "mp3");
        MIME_Map.put("audio/mpegurl", "m3u");
        MIME_Map.put("audio/prs.sid", "sid");
        MIME_Map.put("audio/x-aiff", "aif");
        MIME_Map.put("audio/x-gsm", "gsm");
        MIME_Map.put("audio/x-mpegurl", "m3u");
        MIME_Map.put("audio/x-ms-wma", "wma");
        MIME_Map.put("audio/x-ms-wax", "wax");
        MIME_Map.put("audio/x-realaudio", "ra");
        MIME_Map.put("audio/x-scpls", "pls");
        MIME_Map.put("audio/x-sd2", "sd2");
        MIME_Map.put("audio/x-wav", "wav");
        MIME_Map.put("audio/mp4a-latm", "m4a");
        MIME_Map.put("audio/x-mpeg", "mp3");
        MIME_Map.put("audio/ogg", "ogg");
        MIME_Map.put("audio/x-pn-realaudio", "rmvb");
        MIME_Map.put("audio/x-ms-wmv", "wmv");
    }

    private final Context context;
    private final ILogger logger;
    private final ConnectionManager connectionManager;

    private final AndroidLocalDatabase localDatabase;
    private final AndroidFileRepository fileRepository;
    private final LocalAssetHelper assetHelper;
    private final MimeTypeMap mimeTypeMap;

    StreamRecord(Context context, ILogger logger) {
        this.context = context;

        this.logger = logger;

        // The cast throws if the application context is not a MainApp.
        MainApp app = (MainApp) context.getApplicationContext();

        connectionManager = app.getConnectionManager();
        localDatabase = new AndroidLocalDatabase(context, logger);
        fileRepository = new AndroidFileRepository(context, logger);
        assetHelper = new LocalAssetHelper(context, fileRepository);
        mimeTypeMap = MimeTypeMap.getSingleton();
    }

    boolean getStreamRecordEnabled(String serverId) {
        // Checks disk space by default.
        return getStreamRecordEnabled(serverId, true);
    }

    boolean getStreamRecordEnabled(String serverId, boolean checkDiskSpace) {
        final ApiClient apiClient = getApiClientForStreamRecord(serverId);
        if (apiClient == null) {
            return false;
        }

        if (checkDiskSpace) {
            // Space is measured on the file repository's base path.
            boolean canCache = checkDiskSpace(fileRepository.getFullPath("", false, false, false));
            if (!canCache) {
                logger.Info("Not enough disk space to start stream record.");
                return false;
            }
        }

        return true;
    }

    void saveCachedStream(File tmpFile, String mimeType, String fileName, String serverId, String itemId, long duration) {
        final ApiClient apiClient = getApiClientForStreamRecord(serverId);
        if (apiClient == null) {
            return;
        }

        if (checkDownloadExists(serverId, itemId)) {
            return;
        }

        if (!checkComplete(tmpFile, duration)) {
            return;
        }

        fileName += "." + getFileExtension(mimeType);
        this.saveLocalFile(apiClient, tmpFile, fileName, itemId);
    }

    private boolean checkDiskSpace(String downloadPath) {
        StatFs stat = new StatFs(downloadPath);
        long available = stat.getAvailableBytes();

        // Requires free space above a tenth of the volume: with 64 GB total, more than 6.4 GB must
        // be available, and exactly 6.4 GB fails.
        return available > stat.getTotalBytes() / 10;
    }

    private boolean checkDownloadExists(String serverId, String itemId) {
        // Items with a local: id count as existing, so they are never saved again.
        if (itemId.startsWith("local:")) {
            return true;
        }
        final SyncJobStatus syncJobStatus = localDatabase.getSyncStatusForLibraryItem(serverId, itemId);
        // Any recorded sync status except Failed blocks saving; no status, or Failed, allows it.
        return syncJobStatus != null && syncJobStatus != SyncJobStatus.Failed;
    }

    /**
     * The long duration passed by saveCachedStream is widened to double here.
     */
    private boolean checkComplete(File file, double duration) {
        if (!file.exists() || file.length() == 0) {
            return false;
        }
        double cachedDuration = getFileDuration(file);
        // Example: expected 60000 and recorded 59700 give 300 and pass, while 59000 gives 1000 and
        // fails. A recording longer than expected gives a negative delta and passes. A failed
        // duration read gives 0, so delta equals the expected duration.
        double delta = duration - cachedDuration;

        // Treat the recording as complete if it is within 500 ms of the expected duration
        if (delta < 500) {
            return true;
        } else {
            logger.Info("Incomplete Stream Recording. Expected duration: '%f', recorded duration: '%f'", duration, cachedDuration);
            return false;
        }
    }

    private double getFileDuration(File file) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration makes parseDouble throw, which is caught below like any other
            // runtime failure and yields 0.
            return Double.parseDouble(time);

        } catch (RuntimeException e) {
            logger.ErrorException("Failed to retrieve metadata for cached file.", e);
            return 0;
        } finally {
            try {
                // Runs on every path, so the retriever's native resources are freed even after a
                // failed read.
                retriever.release();
            } catch (IOException ignored) {
                // Nothing more can be freed.
            }
        }
    }

    private boolean copyFile(File fromFile, File toFile) {

        try (
            RandomAccessFile inputChannel = new RandomAccessFile(fromFile, "r");
            RandomAccessFile outputChannel = new RandomAccessFile(toFile, "rw")
        )
        {
            // Copies the whole source length in one channel transfer, starting at offset 0.
            inputChannel.getChannel().transferTo(0, inputChannel.getChannel().size(), outputChannel.getChannel());
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The source is deleted whether or not the copy worked, so the temporary file does not
            // outlive this call.
            fromFile.delete();
        }

        return false;
    }

    private void saveLocalFile(ApiClient apiClient, File tmpFile, String fileName, String itemId) {

        // The connection must be resolved before the item can be fetched; if it cannot be, the
        // temporary file is deleted.
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo server, String serviceUrl, ConnectionMode connectionMode) {
                afterDetermineServerUrl(apiClient, tmpFile, fileName, itemId);
            }

            @Override
            public void onServerConnectionFailed(ServerInfo server) {
                logger.Info("Failed to connect to server.");
                tmpFile.delete();
            }
        });
    }

    private void afterDetermineServerUrl(ApiClient apiClient, File tmpFile, String fileName, String itemId) {

        apiClient.getItem(apiClient.getUserId(), itemId, new Response<BaseItemDto>() {
            @Override
            public void onResponse(BaseItemDto item) {

                if (item == null) {
                    tmpFile.delete();
                    return;
                }

                ArrayList<String> localAssetPath = assetHelper.getDirectoryPath(item);
                // The item's directory segments followed by its file name form the relative path.
                localAssetPath.add(assetHelper.getLocalFileName(item, fileName));

                // Segments are joined with ## and resolved to an absolute path by the repository.
                String localPath = TextUtils.join("##", localAssetPath);
                String fullPath = fileRepository.getFullPath(localPath,false, false, false);
                File targetFile = new File(fullPath);
                File dirPath = targetFile.getParentFile();
                // Missing parent directories are created so the rename or copy has a target.
                if (dirPath != null && !dirPath.exists()) {
                    dirPath.mkdirs();
                }

                // A rename is tried first. It can fail, for example across file systems, and then
                // a copy that deletes the source is used instead.
                if (!tmpFile.renameTo(targetFile)) {

                    logger.Info("Could not move temp file to %s. Attempting to copy.", fullPath);

                    if (!copyFile(tmpFile, targetFile)) {
                        tmpFile.delete();
                        return;
                    }
                }

                logger.Info("Stream record finished successfully. Reporting download to server...");
                // A new MediaSync is built for each save to report the stored path to the server.
                MediaSync mediaSync = new MediaSync(context, logger, apiClient, localDatabase, assetHelper, new AppSettings(context));
                mediaSync.reportItemSynced(item, fullPath);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("Stream record: Failed to get library item from server.", exception);
                tmpFile.delete();
            }
        });
    }

    private ApiClient getApiClientForStreamRecord(String serverId) {

        // A null server id disables recording.
        if (serverId == null) {
            return null;
        }

        AppSettings appSettings = new AppSettings(context);
        String[] servers = appSettings.getSaveStreamServers();

        ApiClient apiClient = null;
        // Matching against the saved list ignores case; with no match the client stays null.
        for (String server : servers) {
            if (serverId.equalsIgnoreCase(server)) {
                apiClient = connectionManager.getApiClient(serverId);
            }
        }
        if (apiClient == null) {
            return null;
        }
        // A client without an access token is refused, with an error logged.
        if (apiClient.getAccessToken() == null) {
            logger.Error("Stream Record: Missing credentials for server");
            return null;
        }

        return apiClient;
    }

    private String getFileExtension(String mimeType) {

        // Lookup order is the platform map, then MIME_Map, then mp3, e.g. an unknown audio/x-foo
        // yields mp3.
        String ext = mimeTypeMap.getExtensionFromMimeType(mimeType);
        if (ext == null) {
            ext = MIME_Map.get(mimeType);
        }
        if (ext == null) {
            ext = "mp3";
        }

        return ext;
    }
}
