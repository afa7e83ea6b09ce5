package es.prilevel.tv.sync.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AndroidFileRepository {
    private final Context context;
    private final ILogger logger;

    public AndroidFileRepository(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * The app's folders on each mounted, writable external storage volume.
     */
    public static ExternalStorageInfoList getExternalStorageDirs(Context context) {
        ExternalStorageInfoList list = new ExternalStorageInfoList();

        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))
                    && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
                list.add(new ExternalStorageInfo(dir.getAbsolutePath(), Environment.isExternalStorageRemovable(dir)));
            }
        }

        return list;
    }

    /**
     * From API 29 the media store's Downloads collection lets the app save into the public
     * Download folder without a storage permission.
     */
    public static boolean supportsPublicDownloads() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * A path or URI on this device (no scheme, file or content), not one on a server.
     */
    public static boolean isLocalUri(String uri) {
        if (uri == null) {
            return false;
        }
        String scheme = Uri.parse(uri).getScheme();
        return scheme == null || "file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme);
    }

    private static File getPublicDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Resolves a path whose pieces are joined with "##" below the download folder: the sync path
     * the page chose, else the public Download folder where public downloads are supported, else
     * the app's folder on external storage. An empty path gives the folder itself.
     * allowMediaStore: a file in the public Download folder is given as a media store URI that
     * insertNewMediaStoreItem takes. createDirectories: the folder that holds the path is made.
     * privateStorage: the app's private files folder is used instead.
     */
    public String getFullPath(String path, boolean allowMediaStore, boolean createDirectories, boolean privateStorage) {
        String[] pieces = TextUtils.isEmpty(path) ? new String[0] : path.split("##");
        String syncPath = new AppSettings(context).getSyncPath();

        File file;
        if (privateStorage) {
            file = context.getFilesDir();
        } else if (!TextUtils.isEmpty(syncPath)) {
            file = new File(syncPath);
        } else if (supportsPublicDownloads()) {
            if (allowMediaStore && pieces.length > 0) {
                Uri.Builder uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon();
                for (String piece : pieces) {
                    uri.appendPath(piece);
                }
                return uri.build().toString();
            }
            file = getPublicDownloadDir();
        } else {
            file = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        }

        for (String piece : pieces) {
            file = new File(file, piece);
        }
        if (createDirectories) {
            File dir = pieces.length == 0 ? file : file.getParentFile();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds a pending entry to the media store's Downloads for a URI from getFullPath and returns
     * the path of its file, or null when the media store made none.
     */
    public String insertNewMediaStoreItem(Context context, Uri uri, BaseItemDto item) {
        List<String> segments = uri.getPathSegments();
        List<String> pieces = segments.subList(MediaStore.Downloads.EXTERNAL_CONTENT_URI.getPathSegments().size(), segments.size());
        List<String> folders = new ArrayList<>();
        folders.add(Environment.DIRECTORY_DOWNLOADS);
        folders.addAll(pieces.subList(0, pieces.size() - 1));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, pieces.get(pieces.size() - 1));
        values.put(MediaStore.MediaColumns.TITLE, item.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, TextUtils.join("/", folders));
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri inserted = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (inserted == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(inserted, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * A download into the public Download folder is a pending media store entry until it
     * completes; the entry is found by its file's path. Other paths have none.
     */
    private static boolean isMediaStoreDownload(String localPath) {
        return localPath != null && supportsPublicDownloads() && localPath.startsWith(getPublicDownloadDir().getAbsolutePath() + File.separator);
    }

    /**
     * Publishes a completed download's MediaStore entry to other apps.
     */
    public void finishMediaStoreInsert(Context context, String localPath) {
        if (!isMediaStoreDownload(localPath)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(MediaStore.setIncludePending(MediaStore.Downloads.EXTERNAL_CONTENT_URI), values, MediaStore.MediaColumns.DATA + "=?", new String[]{localPath});
    }

    /**
     * Deletes a download's MediaStore entry, and with it the file.
     */
    public void removeMediaStoreInsert(Context context, String localPath) {
        if (!isMediaStoreDownload(localPath)) {
            return;
        }
        context.getContentResolver().delete(MediaStore.setIncludePending(MediaStore.Downloads.EXTERNAL_CONTENT_URI), MediaStore.MediaColumns.DATA + "=?", new String[]{localPath});
    }
}
