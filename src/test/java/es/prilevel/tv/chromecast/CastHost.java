package es.prilevel.tv.chromecast;

import android.content.Context;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for a cast device in a session (the cast framework reaches devices through Google Play
 * services, which are not here): the framework's shared context hands out a session manager whose
 * current session keeps the messages and volume the app sends and reports volume changes, as a
 * device does. Tests that use it list {@link SharedContext} among their shadows.
 */
public class CastHost extends CastSession {
    public final List<String> messages = new ArrayList<>();
    public double volume = 1;
    private final List<Cast.Listener> listeners = new ArrayList<>();

    @Implements(CastContext.class)
    public static class SharedContext {
        private static SessionManager sessions;

        @Implementation
        protected static CastContext getSharedInstance(Context context) {
            return Shadow.newInstanceOf(CastContext.class);
        }

        @Implementation
        protected SessionManager getSessionManager() {
            return sessions;
        }
    }

    public static CastHost install(Context context) {
        final CastHost session = new CastHost(context);
        SharedContext.sessions = new SessionManager(null, context) {
            @Override
            public CastSession getCurrentCastSession() {
                return session;
            }

            @Override
            public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            }

            @Override
            public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
            }
        };
        return session;
    }

    private CastHost(Context context) {
        super(context, "category", "session1", new CastOptions.Builder().build(), null, null);
    }

    @Override
    public PendingResult<Status> sendMessage(String namespace, String message) {
        messages.add(message);
        return null;
    }

    @Override
    public double getVolume() {
        return volume;
    }

    @Override
    public void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public boolean isMute() {
        return false;
    }

    @Override
    public void addCastListener(Cast.Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeCastListener(Cast.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The device's volume changed, as its receiver reports.
     */
    public void changeVolume(double volume) {
        this.volume = volume;
        for (Cast.Listener listener : new ArrayList<>(listeners)) {
            listener.onVolumeChanged();
        }
    }
}
