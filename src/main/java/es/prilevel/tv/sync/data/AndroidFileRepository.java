package es.prilevel.tv.sync.data;

import android.content.Context;
import android.os.Environment;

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
}
