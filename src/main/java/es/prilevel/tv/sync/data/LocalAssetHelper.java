package es.prilevel.tv.sync.data;

import android.content.Context;
import android.text.TextUtils;

import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.dlna.SubtitleDeliveryMethod;
import es.prilevel.tv.model.dto.BaseItemDto;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.entities.MediaStream;
import es.prilevel.tv.sync.data.database.LocalItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Where the files of synced items are kept on this device.
 */
public class LocalAssetHelper {
    private final Context context;
    private final AndroidFileRepository fileRepository;

    public LocalAssetHelper(Context context) {
        this(context, new AndroidFileRepository(context.getApplicationContext(), AppLogger.getLogger(context)));
    }

    public LocalAssetHelper(Context context, AndroidFileRepository fileRepository) {
        this.context = context.getApplicationContext();
        this.fileRepository = fileRepository;
    }

    public AndroidFileRepository getFileRepository() {
        return fileRepository;
    }

    private File getMetadataDir(String serverId, String itemId) {
        return new File(new File(context.getDir("metadata", Context.MODE_PRIVATE), serverId), itemId);
    }

    /**
     * The file of one downloaded image: <metadata folder>/<serverId>/<itemId>/<imageType>_<index>,
     * in the app's private storage. The file may not exist yet.
     */
    public String getLocalMetadataPath(String serverId, String itemId, String imageType, int index) {
        return new File(getMetadataDir(serverId, itemId), imageType + "_" + index).getAbsolutePath();
    }

    /**
     * A name that every file system takes: characters that separate or are reserved in paths
     * become "_".
     */
    private static String getSafeName(String name) {
        String safe = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return safe.isEmpty() || safe.equals(".") || safe.equals("..") ? "_" : safe;
    }

    /**
     * The folders the item's file goes in below the download folder: series and season for an
     * episode, album artist and album for a song, else a folder named after the item.
     */
    public ArrayList<String> getDirectoryPath(BaseItemDto item) {
        String[] names;
        if ("Episode".equals(item.getType())) {
            names = new String[]{item.getSeriesName(), item.getSeasonName()};
        } else if ("Audio".equals(item.getType())) {
            names = new String[]{item.getAlbumArtist(), item.getAlbum()};
        } else {
            names = new String[]{item.getName()};
        }
        ArrayList<String> result = new ArrayList<>();
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                result.add(getSafeName(name));
            }
        }
        return result;
    }

    /**
     * The server's file name when it gave one, else the item's name.
     */
    public String getLocalFileName(BaseItemDto item, String originalFileName) {
        return getSafeName(TextUtils.isEmpty(originalFileName) ? item.getName() : originalFileName);
    }

    /**
     * Beside the media file, named after it: e.g. "Movie.eng.forced.srt" for "Movie.mp4".
     */
    public String getSubtitleSaveFilePath(LocalItem item, String originalFileName, String language, boolean isForced, boolean isHearingImpaired, String codec) {
        File mediaFile = new File(item.LocalPath);
        String name = mediaFile.getName();
        StringBuilder result = new StringBuilder(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        if (!TextUtils.isEmpty(language)) {
            result.append('.').append(getSafeName(language));
        }
        if (isForced) {
            result.append(".forced");
        }
        if (isHearingImpaired) {
            result.append(".sdh");
        }
        String extension = TextUtils.isEmpty(codec) ? "srt" : codec.toLowerCase(Locale.ROOT);
        if ("subrip".equals(extension)) {
            extension = "srt";
        } else if ("webvtt".equals(extension)) {
            extension = "vtt";
        }
        result.append('.').append(getSafeName(extension));
        return new File(mediaFile.getParentFile(), result.toString()).getPath();
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    /**
     * Deletes the item's file with its media store entry, the subtitles saved beside it and its
     * images; the folder that held the file goes too once it is empty.
     */
    public void removeLocalFiles(LocalItem item) {
        if (!TextUtils.isEmpty(item.LocalPath)) {
            File mediaFile = new File(item.LocalPath);
            File folder = mediaFile.getParentFile();
            fileRepository.removeMediaStoreInsert(context, item.LocalPath);
            //noinspection ResultOfMethodCallIgnored
            mediaFile.delete();
            if (item.getItem().getMediaSources() != null) {
                for (MediaSourceInfo mediaSource : item.getItem().getMediaSources()) {
                    for (MediaStream stream : mediaSource.getMediaStreams()) {
                        // Server paths of subtitles that were not downloaded are not this device's.
                        if (stream.getDeliveryMethod() == SubtitleDeliveryMethod.External && stream.getPath() != null
                                && new File(stream.getPath()).getParentFile() != null && new File(stream.getPath()).getParentFile().equals(folder)) {
                            //noinspection ResultOfMethodCallIgnored
                            new File(stream.getPath()).delete();
                        }
                    }
                }
            }
            if (folder != null) {
                //noinspection ResultOfMethodCallIgnored
                folder.delete();
            }
        }
        deleteRecursive(getMetadataDir(item.ServerId, item.ItemId));
    }
}
