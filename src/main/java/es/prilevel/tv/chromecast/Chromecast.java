package es.prilevel.tv.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

/**
 * The cast framework's shared context, where it can start.
 */
public class Chromecast {

    /**
     * Throws ClassNotFoundException where Cast can't start (no Google Play services, no cast
     * options), which callers take as casting being off.
     */
    public static CastContext getCastContext(Context context) throws ClassNotFoundException {
        try {
            return CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            throw new ClassNotFoundException("Cast is unavailable", e);
        }
    }
}
