/*
 * Opens downloaded image files read-only for other apps that ask for them by content URI, and
 * takes part in no other content provider operation. The file's absolute path comes from the URI's
 * last segment and is opened only when it resolves to a file inside the app's private metadata
 * folder.
 */
package es.prilevel.tv.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves downloaded images to media controllers, Android Auto included, which can't read the app's
 * files. ApiClient.getScaledImageUrl builds the URIs: the file's path is the one path segment.
 */
public class ArtworkProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Null when the URI has no path segments, which is refused below.
        String path = uri.getLastPathSegment();
        try {
            // Only the downloaded images (LocalAssetHelper's metadata folder) are served.
            File images = getContext().getDir("metadata", Context.MODE_PRIVATE).getCanonicalFile();
            // Canonical paths resolve ".." and symbolic links before the comparison, and adding
            // the separator keeps a sibling such as metadata2, or the folder itself, from
            // matching.
            if (path == null || !new File(path).getCanonicalPath().startsWith(images.getPath() + File.separator)) {
                throw new FileNotFoundException(uri.toString());
            }
        } catch (IOException e) {
            // Resolving a path can fail with IOException; openFile declares only
            // FileNotFoundException, so every refusal takes that form.
            throw new FileNotFoundException(uri.toString());
        }
        // Always read-only, whatever mode the caller asked for.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Query, type, insert, delete and update do nothing: only files are served.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
