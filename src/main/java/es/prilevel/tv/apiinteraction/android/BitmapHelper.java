/*
 * Reads image bytes from a content or file URI through the content resolver, or from any other URI
 * through the app's OkHttp client. It then decodes them subsampled and scales them to fit a box.
 * fetchAndRescaleBitmap runs read, a bounds-only decode, a sampled decode and scaleBitmap in that
 * order. init must run first, because read uses the stored context, and the HTTP fetch blocks the
 * calling thread.
 */
package es.prilevel.tv.apiinteraction.android;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import es.prilevel.tv.MainApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads album art: server images through the app's HTTP client (with its certificate settings),
 * downloaded ones through their content URI.
 */
public class BitmapHelper {

    /**
     * Application context, so the static methods reach the content resolver and MainApp's HTTP
     * client.
     */
    private static Context appContext;

    /**
     * Called by the app at start.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Scales down to fit within maxWidth x maxHeight, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap src, int maxWidth, int maxHeight) {
        // The factor is capped at 1.0, so images are never enlarged; 1000x500 into 300x300 gives
        // min(0.3, 0.6) = 0.3, so 300x150.
        double scaleFactor = Math.min(1.0, Math.min(((double) maxWidth) / src.getWidth(), ((double) maxHeight) / src.getHeight()));
        // Each side is kept at least 1 pixel, since a zero size can't be created.
        return Bitmap.createScaledBitmap(src, (int) Math.max(1, src.getWidth() * scaleFactor),
                (int) Math.max(1, src.getHeight() * scaleFactor), true);
    }

    /**
     * Returns null when the bytes are not an image.
     */
    public static Bitmap fetchAndRescaleBitmap(String uri, int width, int height) throws IOException {
        byte[] bytes = read(uri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Decodes at the largest power-of-two reduction that still covers width x height.
        int sampleSize = 1;
        // For 2000x1200 into 400x300: halves 1000x600 and quarters 500x300 still cover the box,
        // eighths 250x150 don't, so sampleSize stops at 4.
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // decodeByteArray gives null for bytes it can't decode; otherwise the sampled image is
        // scaled to fit the box exactly.
        return bitmap == null ? null : scaleBitmap(bitmap, width, height);
    }

    private static byte[] read(String uri) throws IOException {
        String scheme = Uri.parse(uri).getScheme();

        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)) {
            try (InputStream stream = appContext.getContentResolver().openInputStream(Uri.parse(uri))) {
                // openInputStream can return null, which becomes an IOException.
                if (stream == null) {
                    throw new IOException("Cannot open " + uri);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }

        Request request = new Request.Builder().url(uri).build();
        try (Response response = ((MainApp) appContext).getOkHttpClient().newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body becomes an IOException, so the caller sees it as
            // a read failure.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + uri);
            }
            return body.bytes();
        }
    }
}
