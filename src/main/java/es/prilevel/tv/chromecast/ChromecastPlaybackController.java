/*
 * Sends the app's command messages to the receiver of the current cast session, and changes or
 * follows that session's volume. Each command or volume change looks up the current session when
 * it is called, and with no session it only logs or returns. Two listeners follow the volume:
 * sessionListener moves castListener onto each session that starts or resumes and off one that
 * ends, and castListener passes that session's volume and mute state on to the caller's
 * VolumeChangedListener. startVolumeListener and stopVolumeListener bracket this following.
 * listenedSession is the one session castListener is attached to.
 */
package es.prilevel.tv.chromecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import es.prilevel.tv.model.logging.ILogger;

import java.io.IOException;

/**
 * Sends command messages to the receiver of the current cast session and follows its volume.
 * The cast framework is called on the main thread.
 */
public class ChromecastPlaybackController {

    /**
     * The message channel of the receiver that plays for this app.
     */
    public static final String NAMESPACE = "urn:x-cast:es.prilevel.tv";
    /**
     * Step used by volumeUp and volumeDown on the 0.0 to 1.0 scale: from 0.98 a step up gives
     * 1.03, which setVolume clamps to 1.0.
     */
    private static final double VOLUME_STEP = 0.05;

    public interface VolumeChangedListener {
        /**
         * volume is 0.0 to 1.0.
         */
        void onVolumeChanged(double volume, boolean mute);
    }

    private final SessionManager sessionManager;
    private final ILogger logger;
    private VolumeChangedListener volumeListener;
    /**
     * Session castListener is attached to, or null; only listenTo changes it.
     */
    private CastSession listenedSession;

    private final Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            // Each field is read once into a local, so the null check and the call below work on
            // the same values.
            CastSession session = listenedSession;
            VolumeChangedListener listener = volumeListener;
            if (session != null && listener != null) {
                listener.onVolumeChanged(session.getVolume(), session.isMute());
            }
        }
    };

    /**
     * Only start, resume and end move castListener between sessions; the other session events are
     * ignored.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            listenTo(session);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            listenTo(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // The ended session no longer reports volume changes, and later ones wait for the next
            // start or resume.
            listenTo(null);
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    public ChromecastPlaybackController(SessionManager sessionManager, ILogger logger) {
        this.sessionManager = sessionManager;
        this.logger = logger;
    }

    public void sendMessage(ChromecastMessage message) {
        CastSession session = sessionManager.getCurrentCastSession();
        // With no session the command is dropped after a warning; nothing is kept for a later
        // session.
        if (session == null) {
            logger.Warn("No cast session for command %s", message.getCommand());
            return;
        }
        session.sendMessage(NAMESPACE, message.toJson());
    }

    public void startVolumeListener(VolumeChangedListener listener) {
        // Set before anything is attached, so the first volume callback already finds the caller's
        // listener.
        volumeListener = listener;
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
        // A session that is already running sends no onSessionStarted, so it is attached here
        // directly.
        listenTo(sessionManager.getCurrentCastSession());
    }

    public void stopVolumeListener() {
        // Removing the manager listener first means no later session event can attach castListener
        // again; volumeListener is cleared last.
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        listenTo(null);
        volumeListener = null;
    }

    public void volumeUp() {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null) {
            // Adds one step to the session's own current volume; with no session nothing happens.
            setVolume(session, session.getVolume() + VOLUME_STEP);
        }
    }

    public void volumeDown() {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null) {
            setVolume(session, session.getVolume() - VOLUME_STEP);
        }
    }

    /**
     * volume is 0 to 100, the scale of the session's volume provider.
     */
    public void setReceiverVolume(int volume) {
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null) {
            // Maps 0..100 onto 0.0..1.0: 50 gives 0.5, 150 gives 1.5 and is clamped to 1.0, and
            // -10 is clamped to 0.0.
            setVolume(session, volume / 100.0);
        }
    }

    private void setVolume(CastSession session, double volume) {
        try {
            // Clamps any value into 0.0 to 1.0 before the session sees it.
            session.setVolume(Math.max(0, Math.min(1, volume)));
        } catch (IOException | IllegalStateException e) {
            // Both kinds of failure are logged here and not rethrown, so callers of the volume
            // methods never see them.
            logger.ErrorException("Error setting the cast volume", e);
        }
    }

    private void listenTo(CastSession session) {
        // Detaching from the previous session first keeps castListener on at most one session;
        // passing null only detaches.
        if (listenedSession != null) {
            listenedSession.removeCastListener(castListener);
        }
        listenedSession = session;
        if (session != null) {
            session.addCastListener(castListener);
        }
    }
}
