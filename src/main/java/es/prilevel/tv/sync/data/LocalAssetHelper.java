package es.prilevel.tv.sync.data;

import android.content.Context;

import java.io.File;

/**
 * Where the files of synced items are kept on this device.
 */
public class LocalAssetHelper {
    private final Context context;

    public LocalAssetHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The file of one downloaded image: <metadata folder>/<serverId>/<itemId>/<imageType>_<index>,
     * in the app's private storage. The file may not exist yet.
     */
    public String getLocalMetadataPath(String serverId, String itemId, String imageType, int index) {
        File dir = new File(new File(context.getDir("metadata", Context.MODE_PRIVATE), serverId), itemId);
        return new File(dir, imageType + "_" + index).getAbsolutePath();
    }
}
