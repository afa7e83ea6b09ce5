package es.prilevel.tv.apiinteraction.android;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;

public final class AlbumArtCache
{

    /**
     * 12582912 bytes is 12 * 1024 * 1024. The real limit is the smaller of this and a quarter of
     * the max heap. For example, a 32 MB heap gives an 8 MB cache.
     */
    private static final int MAX_ALBUM_ART_CACHE_SIZE = 12582912;  // 12 MB
    private static final AlbumArtCache sInstance = new AlbumArtCache();
    private final LruCache<String, Bitmap[]> mCache;
    private static final int MAX_ART_WIDTH = 800;  // pixels
    private static final int MAX_ART_HEIGHT = 480;  // pixels
    private static final int MAX_ART_WIDTH_ICON = 128;  // pixels
    private static final int MAX_ART_HEIGHT_ICON = 128;  // pixels
    private static final int BIG_BITMAP_INDEX = 0;
    private static final int ICON_BITMAP_INDEX = 1;

    private AlbumArtCache()
    {
        // Holds no more than MAX_ALBUM_ART_CACHE_SIZE bytes, bounded by maxmemory/4 and
        // Integer.MAX_VALUE:
        int maxSize = Math.min(MAX_ALBUM_ART_CACHE_SIZE,
                (int) (Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4)));
        // Keys are art URLs. Each value is a two-element array: the big image, then the icon.
        mCache = new LruCache<String, Bitmap[]>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] value)
            {
                // The limit counts bytes, not entries. Every stored array must hold non-null
                // bitmaps at both indexes, or this throws.
                return value[BIG_BITMAP_INDEX].getByteCount()
                        + value[ICON_BITMAP_INDEX].getByteCount();
            }
        };
    }

    public static AlbumArtCache getInstance()
    {
        return sInstance;
    }

    public abstract static class FetchListener
    {
        /**
         * This method will be called in the main thread when the image is
         * available, either from the cache or after it was downloaded.
         */
        public abstract void onFetched(String artUrl,
                                       Bitmap bitmap,
                                       Bitmap icon);

        /**
         * This method will be called when the fetch operation produced no
         * bitmaps. onFetched() is not called in that case.
         *
         * @param artUrl The original URL that failed to be loaded
         * @param e      The exception
         */
        public void onError(String artUrl,
                            Exception e)
        {
        }
    }

    /**
     * Asynchronously fetch an image and notify a listener when it is ready.
     *
     * @param artUrl   The Album art URL to be fetched.
     * @param listener The listener to notify after it is fetched.
     */
    public void fetch(final String artUrl,
                      final FetchListener listener)
    {
        Bitmap[] bitmaps = mCache.get(artUrl);
        if (bitmaps != null) {
            // On a hit the listener is called at once on the caller's thread, before fetch
            // returns.
            listener.onFetched(artUrl, bitmaps[BIG_BITMAP_INDEX], bitmaps[ICON_BITMAP_INDEX]);
        } else {
            // Each miss starts its own download. Two fetches of one URL before the first finishes
            // both download, and the later put replaces the earlier entry.
            new DownloadFilesTask(listener, artUrl, mCache).execute();
        }
    }

    /**
     * Returns the cached big image, or null if it is not cached.
     */
    public Bitmap getBigImage(String artUrl)
    {
        Bitmap[] bitmaps = mCache.get(artUrl);
        if (bitmaps == null) {
            return null;
        }
        return bitmaps[BIG_BITMAP_INDEX];
    }

    /**
     * Downloads and scales the album art using an AsyncTask
     */
    private static class DownloadFilesTask extends AsyncTask<Void, Void, Bitmap[]>
    {

        private final FetchListener mListener;
        private final String mArtUrl;
        private final LruCache<String, Bitmap[]> mCache;

        private DownloadFilesTask(FetchListener listener,
                                  String artUrl,
                                  LruCache<String, Bitmap[]> cache)
        {
            mListener = listener;
            mArtUrl = artUrl;
            mCache = cache;
        }

        @Override
        protected Bitmap[] doInBackground(Void[] objects)
        {

            // Any caught exception (like IOException) results in null, reported as an error upstream.
            try {
                Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(mArtUrl,
                        MAX_ART_WIDTH, MAX_ART_HEIGHT);
                if (bitmap == null) {
                    return null;
                }
                Bitmap[] bitmaps = {
                        bitmap,
                        BitmapHelper.scaleBitmap(bitmap,
                                MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON)
                };
                // This runs on a background thread. Only a fully built pair is stored, so readers
                // never see half an entry.
                mCache.put(mArtUrl, bitmaps);
                return bitmaps;
            } catch (IOException | RuntimeException ex) {
                // Any failure becomes null, and onPostExecute reports it with its own exception
                // instead of this one.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap[] bitmaps)
        {
            if (bitmaps == null) {
                mListener.onError(mArtUrl, new IllegalArgumentException("got null bitmaps"));
            } else {
                // onPostExecute runs on the main thread, so the listener is called there after a
                // download.
                mListener.onFetched(mArtUrl, bitmaps[BIG_BITMAP_INDEX], bitmaps[ICON_BITMAP_INDEX]);
            }
        }
    }
}
