package es.prilevel.tv.sync.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import es.prilevel.tv.model.logging.ILogger;

import java.io.File;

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
     * A download into a public folder is a pending MediaStore entry until it completes. A plain
     * file path has no entry, so nothing is done for it.
     */
    private static Uri getPendingMediaStoreUri(String localPath) {
        if (localPath == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        Uri uri = Uri.parse(localPath);
        return "content".equalsIgnoreCase(uri.getScheme()) ? uri : null;
    }

    /**
     * Publishes a completed download's MediaStore entry to other apps.
     */
    public void finishMediaStoreInsert(Context context, String localPath) {
        Uri uri = getPendingMediaStoreUri(localPath);
        if (uri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Deletes a failed download's MediaStore entry.
     */
    public void removeMediaStoreInsert(Context context, String localPath) {
        Uri uri = getPendingMediaStoreUri(localPath);
        if (uri == null) {
            return;
        }
        context.getContentResolver().delete(uri, null, null);
    }
}
