package es.prilevel.tv.download.exo;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

/**
 * Implementación de CacheEvictor que, al superar el tamaño máximo, elimina por orden LRU
 * los ficheros de caché situados dentro del directorio de caché de la aplicación.
 */
public class CustomCacheEvictor implements CacheEvictor {
    private final TreeSet<CacheSpan> leastRecentlyUsed;
    private final long maxBytes;
    private final File cacheDir;
    private long currentSize;

    /**
     * Builds a new instance.
     *
     * @param maxBytes         The maximum number of bytes that the cache should use.
     */
    public CustomCacheEvictor(Context ctx, long maxBytes) {
        this.maxBytes = maxBytes;
        // Orders spans by last touch, oldest first. Ties fall back to CacheSpan's own ordering, so
        // two spans touched at the same moment are not merged as duplicates in the set.
        this.leastRecentlyUsed = new TreeSet<>(CustomCacheEvictor::compare);
        this.cacheDir = ctx.getCacheDir();
    }

    private boolean cacheFileExists(File f){
        return f != null && f.exists() && f.length() > 0;
    }

    private static int compare(CacheSpan lhs, CacheSpan rhs) {
        long lastTouchTimestampDelta = lhs.lastTouchTimestamp - rhs.lastTouchTimestamp;
        // Returns -1 or 1 instead of casting the long delta to int, because a large delta could
        // overflow and flip its sign.
        return lastTouchTimestampDelta == 0 ? lhs.compareTo(rhs) : (lhs.lastTouchTimestamp < rhs.lastTouchTimestamp ? -1 : 1);
    }

    private void evictCache(Cache cache, long requiredSpace) {
        // Stops once the new total fits or nothing is left to evict. Each pass must take the
        // oldest span out of the set, or the loop never ends.
        while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty()) {
            CacheSpan first = leastRecentlyUsed.first();
            // A span that is not cached, or whose file is missing or empty, is only dropped from
            // the size accounting. Nothing is removed from the cache for it.
            boolean shouldRemove = first.isCached && cacheFileExists(first.file);
            if(shouldRemove){
                cache.removeSpan(first);
            }
            else onSpanRemoved(cache, first);
        }
    }

    /**
     * Canonical paths resolve links and "..". Walking up the parents accepts files at any depth
     * below the cache directory. If canonicalisation fails, the file counts as outside.
     */
    private boolean isInCacheDir(File file) {
        if(file == null) return false;
        try {
            File canonicalCacheDir = this.cacheDir.getCanonicalFile();
            File currentFile = file.getCanonicalFile();
            while (currentFile != null) {
                if (canonicalCacheDir.equals(currentFile)) return true;
                currentFile = currentFile.getParentFile();
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //--------------- Overrides ---------------
    @Override
    public void onCacheInitialized() {
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {
        // The key is read as a file path. When the length is unknown, nothing is evicted in
        // advance.
        if(length != C.LENGTH_UNSET && isInCacheDir(new File(key))) evictCache(cache, length);
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {
        // Spans outside the cache directory are never tracked or counted, so this evictor never
        // removes them.
        // media3 1.8.0 keeps a span in a file of its own, not at its key's path, so the key tells.
        if (isInCacheDir(new File(span.key))) {
            leastRecentlyUsed.add(span);
            currentSize += span.length;
            evictCache(cache, 0);
        }
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {
        if (leastRecentlyUsed.remove(span)) {
            currentSize -= span.length;
        }
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        // The touched span goes to the newest end of the LRU order under its new file.
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    @Override
    public boolean requiresCacheSpanTouches() {
        return true;
    }
}
