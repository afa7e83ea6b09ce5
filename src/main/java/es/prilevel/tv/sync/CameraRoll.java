/*
 * Queries the MediaStore for the device's photos, videos and their buckets. getLocalMedia turns
 * each row of an image or video collection into a LocalFileInfo, optionally limited to given
 * bucket IDs. getBuckets collects bucket IDs and names into a map supplied by the caller.
 * getMediaBuckets merges the image and video buckets and returns them to JavaScript as JSON.
 */
package es.prilevel.tv.sync;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.model.devices.LocalFileInfo;
import es.prilevel.tv.model.dto.NameIdPair;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.sync.data.AndroidFileRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraRoll {
    private IJsonSerializer json = new GsonJsonSerializer();
    private Context context;

    public CameraRoll(Context context) {
        this.context = context;
    }

    /**
     * The same projection is used for both the photo and the video collection URIs.
     */
    private ArrayList<LocalFileInfo> getLocalMedia(Uri uri, String[] buckets) {
        String[] projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA
        };

        String selection;
        // A null array selects everything and one bucket gives "bucket_id=?". Three buckets give
        // "bucket_id IN (?,?,?)", one placeholder per entry, since the array is passed as the
        // selection arguments. An empty array returns an empty list without querying.
        if (buckets == null) { //No buckets (all)
            selection = null;
        } else if (buckets.length == 1) { //One bucket
            selection = MediaStore.Images.Media.BUCKET_ID + "=?";
        } else if (buckets.length > 0) {
            selection = MediaStore.Images.Media.BUCKET_ID + " IN (?";
            for (int i = 1; i < buckets.length; i++) {
                selection += ",?";
            }
            selection += ")";
        } else {
            return new ArrayList<>();
        }

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, buckets, null);

        ArrayList<LocalFileInfo> result = new ArrayList<>();
        // An empty result skips the loop and returns an empty list. Column indexes are looked up
        // once, before the loop.
        if (cursor.moveToFirst()) {
            int bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int titleIndex = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            int mimeIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

            do {
                String bucketName = cursor.getString(bucketIndex);
                String date = cursor.getString(dateIndex);
                long id = cursor.getLong(idIndex);
                String title = cursor.getString(titleIndex);
                String name = cursor.getString(nameIndex);
                String mimeType = cursor.getString(mimeIndex);
                String filePath = cursor.getString(dataIndex);
                long size = cursor.getLong(sizeIndex);
                // Appends the row ID to the collection URI, so image row 42 gives that
                // collection's URI ending in /42.
                Uri photoUri = ContentUris.withAppendedId(uri, id);


                LocalFileInfo localFileInfo = new LocalFileInfo();
                localFileInfo.setAlbum(bucketName);
                // The id is the DATA file path, not the row ID. The content URI set next is what
                // uploadFile sends.
                localFileInfo.setId(filePath);
                localFileInfo.setUri(photoUri);
                localFileInfo.setMimeType(mimeType);
                localFileInfo.setName(name);
                localFileInfo.setSize(size);

                result.add(localFileInfo);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Adds to the caller's map and keeps the first name seen for a bucket ID. The owner column is
     * queried only when supportsPublicDownloads is true; otherwise ownerIndex is -1 and no bucket
     * is skipped.
     */
    public void getBuckets(Uri uri, HashMap<String, String> buckets) {
        String[] projection = AndroidFileRepository.supportsPublicDownloads() ? new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.OWNER_PACKAGE_NAME}
                : new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            int bucketIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int ownerIndex = AndroidFileRepository.supportsPublicDownloads() ? cursor.getColumnIndex(MediaStore.Images.Media.OWNER_PACKAGE_NAME) : -1;

            do {
                if (ownerIndex >= 0) {
                    String packageName = cursor.getString(ownerIndex);
                    if (context.getApplicationContext().getPackageName().equals(packageName)) {
                        // In a do-while loop, continue jumps to the moveToNext condition, so
                        // skipping a row still advances the cursor.
                        continue; // Skip buckets owned by this app
                    }
                }
                String bucketId = cursor.getString(bucketIndex);
                String bucketName = cursor.getString(nameIndex);
                if (!buckets.containsKey(bucketId))
                    buckets.put(bucketId, bucketName);
            } while (cursor.moveToNext());
        }

        cursor.close();
    }


    public ArrayList<LocalFileInfo> getLocalPhotos() {
        return getLocalMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    public ArrayList<LocalFileInfo> getLocalPhotos(String[] buckets) {
        return getLocalMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
    }

    public ArrayList<LocalFileInfo> getLocalVideos() {
        return getLocalMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }

    public ArrayList<LocalFileInfo> getLocalVideos(String[] buckets) {
        return getLocalMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);
    }

    @JavascriptInterface
    public String getMediaBuckets() {
        HashMap<String, String> buckets = new HashMap<>();
        // Images are scanned first, so a bucket found in both collections keeps the name from the
        // image row.
        getBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, buckets);
        getBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, buckets);

        ArrayList<NameIdPair> result = new ArrayList<>();
        // HashMap iteration order is not defined, so the JSON list of id and name pairs has no set
        // order.
        for (Map.Entry<String, String> entry : buckets.entrySet()) {
            NameIdPair bucket = new NameIdPair();
            bucket.setId(entry.getKey());
            bucket.setName(entry.getValue());
            result.add(bucket);
        }

        return json.SerializeToString(result);
    }
}
