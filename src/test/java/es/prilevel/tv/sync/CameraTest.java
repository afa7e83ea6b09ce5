/*
 * Robolectric tests of the camera roll listing and of camera upload, run against
 * MediaStoreProvider, an SQLite-backed provider installed under MediaStore.AUTHORITY before each
 * test. addMedia writes real bytes to a file and inserts a row whose _data points at it, so the
 * app can list the row and open the file through openFile. The first test checks which buckets the
 * CameraRoll bridge lists. The second runs the one-time upload work three times: chosen folders
 * upload, an unchanged roll sends nothing new, and a new file's upload stops when the server
 * setting is cleared.
 */
package es.prilevel.tv.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import es.prilevel.tv.AppRule;
import es.prilevel.tv.ServerRule;

import net.gotev.uploadservice.UploadService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Rule
    public AppRule app = new AppRule();
    @Rule
    public ServerRule server = new ServerRule();
    /**
     * Messages the app sends to the page, captured before the app starts so early ones are not
     * missed.
     */
    private List<String> pageMessages;

    @Before
    public void installMediaStore() {
        // Installed before each test, ahead of app.start(), so the app's first media queries reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        pageMessages = app.pageMessages();
    }

    /**
     * The device's media store as far as the camera roll reads it: a table for photos and one for
     * videos. (Robolectric's own fake keeps both in one table and answers a query on either
     * collection with both.)
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A fresh in-memory database per provider instance, so no rows carry over between tests.
         */
        private SQLiteDatabase database;

        @Override
        public boolean onCreate() {
            database = SQLiteDatabase.create(null);
            // Table names match the second path segment of the MediaStore collection URIs, for
            // example external/images/media gives "images" and external/video/media gives "video".
            for (String table : new String[]{"images", "video"}) {
                database.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER,"
                        + " mime_type TEXT, title TEXT, _display_name TEXT, _size INTEGER, _data TEXT, owner_package_name TEXT)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Four or more segments means the URI ends with a row id, as in
            // external/images/media/5, so only the row with _id 5 is returned and the caller's
            // selection is ignored.
            if (uri.getPathSegments().size() > 3) {
                return database.query(uri.getPathSegments().get(1), projection, "_id=?", new String[]{uri.getLastPathSegment()}, null, null, null);
            }
            return database.query(uri.getPathSegments().get(1), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is appended to the collection URI, giving the item URI the query
            // above recognises.
            return ContentUris.withAppendedId(uri, database.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Looks up the row's _data path through query, so the URI must name one row, and opens
            // that file read-only.
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                cursor.moveToFirst();
                return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * A photo or video the camera took, as the device stores and lists it.
     */
    private void addMedia(Uri collection, String bucketId, String bucketName, String name, String mimeType, byte[] bytes) throws Exception {
        // The file sits under the app's external files dir in a folder named after the bucket, so
        // the parent directory is created first.
        File file = new File(app.app().getExternalFilesDir(null), bucketName + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.BUCKET_ID, bucketId);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucketName);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        // DATA holds the absolute file path that openFile reads back.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        app.app().getContentResolver().insert(collection, values);
    }

    @Test
    public void mediaBucketsListPhotoAndVideoFolders() throws Exception {
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "11", "Camera", "a.jpg", "image/jpeg", new byte[]{1});
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "11", "Camera", "b.jpg", "image/jpeg", new byte[]{2});
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "22", "Screenshots", "c.png", "image/png", new byte[]{3});
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "33", "Clips", "d.mp4", "video/mp4", new byte[]{4});
        // A row with no file, owned by the app's own package, in bucket 44; the expected map below
        // leaves 44 out.
        ContentValues download = new ContentValues();
        download.put(MediaStore.MediaColumns.BUCKET_ID, "44");
        download.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Download");
        download.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, app.app().getPackageName());
        app.app().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, download);
        app.start();
        CameraRoll cameraRoll = app.bridge("CameraRoll");

        Map<String, String> buckets = new HashMap<>();
        // Each JSON object's Id and Name go into a map, so a bucket listed twice would collapse
        // and two photos in Camera still give one entry.
        for (JsonElement bucket : JsonParser.parseString(cameraRoll.getMediaBuckets()).getAsJsonArray()) {
            buckets.put(bucket.getAsJsonObject().get("Id").getAsString(), bucket.getAsJsonObject().get("Name").getAsString());
        }

        Map<String, String> expected = new HashMap<>();
        expected.put("11", "Camera");
        expected.put("22", "Screenshots");
        expected.put("33", "Clips");
        assertEquals(expected, buckets);
    }

    private WorkInfo.State cameraUploadState() throws Exception {
        // Reads the first WorkInfo of the one-time upload work; the caller needs the work to be
        // enqueued already.
        return WorkManager.getInstance(app.app()).getWorkInfosForUniqueWork("EmbyCameraUpload-onetime").get().get(0).getState();
    }

    @Test
    public void cameraUploadSendsNewFilesOfChosenFolders() throws Exception {
        // A device in Spanish writes decimal commas unless told otherwise.
        Locale.setDefault(new Locale("es", "ES"));
        byte[] photo = {1, 2, 3, 4, 5};
        // 100000 bytes with only the last byte set, so an upload cut short would fail the byte
        // comparison.
        byte[] video = new byte[100000];
        video[99999] = 7;
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "11", "Camera", "photo.jpg", "image/jpeg", photo);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "11", "Camera", "video.mp4", "video/mp4", video);
        // Screenshots, bucket 22, is not among the chosen folders, which is why exactly two
        // uploads are expected.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "22", "Screenshots", "screen.png", "image/png", new byte[]{9});
        app.start();
        app.signIn(server.server.getServerId(), server.server.getUrl(), "user1", "alice-token");
        AppSettings settings = app.bridge("AppSettings");
        // Upload goes only to this server and only from folder 11.
        settings.set("cameraUploadServers", server.server.getServerId());
        settings.set("cameraUploadFolders", "11");
        settings.setCameraUploadProgressEnabled(true);
        AndroidSync sync = app.bridge("AndroidSync");

        sync.startCameraUpload();
        app.runWork("EmbyCameraUpload-onetime");
        // Waits for both files on the server and for the upload service to have no tasks left.
        app.await("the uploads", () -> server.server.getUploadedFiles().size() == 2 && UploadService.getTaskList().isEmpty());

        // The server stores uploads under the device id and then the bucket name.
        File uploads = new File(server.server.getUploadDir(), AppRule.DEVICE_ID + "/Camera");
        assertArrayEquals(photo, Files.readAllBytes(new File(uploads, "photo.jpg").toPath()));
        assertArrayEquals(video, Files.readAllBytes(new File(uploads, "video.mp4").toPath()));
        // The progress figure must be written with a period even though the default locale set
        // above uses decimal commas.
        assertTrue(pageMessages.toString(), pageMessages.contains("if(window.CameraUpload){window.CameraUpload.onProgress(2,2,100.000000);}"));

        sync.startCameraUpload();
        app.runWork("EmbyCameraUpload-onetime");
        // The second run finds nothing new, so once it succeeds the server still has only the two
        // earlier files.
        app.await("the second run", () -> cameraUploadState() == WorkInfo.State.SUCCEEDED);
        assertEquals(2, server.server.getUploadedFiles().size());

        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "11", "Camera", "later.jpg", "image/jpeg", photo);
        sync.startCameraUpload();
        app.runWork("EmbyCameraUpload-onetime");
        // Polls every 10 ms for up to 10000 ms until the new photo's upload task appears.
        for (long end = System.currentTimeMillis() + 10000; UploadService.getTaskList().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals(1, UploadService.getTaskList().size());
        // Clearing the server list while the upload runs must cancel it, so the upload count stays
        // at two.
        settings.set("cameraUploadServers", "");
        app.await("the cancelled upload", () -> UploadService.getTaskList().isEmpty());
        assertEquals(2, server.server.getUploadedFiles().size());
    }
}
