/*
 * Replaces the system media session service behind MediaSessionManager with in-process proxies, so
 * that sessions and controllers in one Robolectric test talk to each other directly. install swaps
 * the manager's service for a proxy whose createSession builds a Session record, then a controller
 * proxy and a session proxy over that same record. The session proxy writes state into the record,
 * and the controller proxy reads it back. The controller forwards every other call through
 * dispatch to the session's callback. proxy supplies the Binder identity and the primitive
 * defaults that all three proxies rely on.
 */
package es.prilevel.tv.media;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ParceledListSlice;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.ParcelableListBinder;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for Android's media session service, a system process that Robolectric leaves out:
 * sessions made after install() publish their state here, and media controllers made from their
 * tokens call the session's callback and read that state, as they do through the system.
 * Tests that use it also list {@link RealController} among their shadows.
 */
public class SessionHost {

    /**
     * Lets the platform's MediaController talk to its session instead of Robolectric's answers.
     */
    @Implements(MediaController.class)
    public static class RealController {
    }

    /**
     * One record per created session, shared by its session proxy, which writes it, and its
     * controller proxy, which reads it and calls the stored callback.
     */
    private static class Session {
        ISessionCallback callback;
        String packageName;
        String tag;
        MediaMetadata metadata;
        PlaybackState state;
        List<MediaSession.QueueItem> queue;
        CharSequence queueTitle;
        Bundle extras;
        PendingIntent launchIntent;
        long flags;
        ISessionController controller;
        /**
         * -1 means local playback; setPlaybackToRemote stores a value of zero or more, which sends
         * volume calls to the callback and makes getVolumeAttributes report remote playback.
         */
        int volumeControl = -1;
        int maxVolume;
        int currentVolume;
    }

    public static void install(Context context) {
        // Every manager method except createSession gets null, which proxy turns into false or
        // zero where the method returns a primitive.
        ReflectionHelpers.setField(context.getSystemService(MediaSessionManager.class), "mService",
                proxy(ISessionManager.class, (method, args) -> {
                    if (!"createSession".equals(method.getName())) {
                        return null;
                    }
                    Session session = new Session();
                    // createSession's first three arguments are read as package name, callback and
                    // tag.
                    session.packageName = (String) args[0];
                    session.callback = (ISessionCallback) args[1];
                    session.tag = (String) args[2];
                    // The controller is built before the session proxy so that getController can
                    // hand it back, and both close over the same Session.
                    session.controller = controller(context, session);
                    return session(session);
                }));
    }

    private static ISession session(Session session) {
        // Each setter stores its argument in the shared record and returns null; methods not
        // listed are ignored.
        return proxy(ISession.class, (method, args) -> {
            switch (method.getName()) {
                case "getController":
                    return session.controller;
                case "setMetadata":
                    session.metadata = (MediaMetadata) args[0];
                    return null;
                case "setPlaybackState":
                    session.state = (PlaybackState) args[0];
                    return null;
                case "getBinderForSetQueue":
                    // The queue arrives through the returned binder rather than as an argument,
                    // and the lambda stores the list once it has been received.
                    return new ParcelableListBinder<>(MediaSession.QueueItem.class, list -> session.queue = list);
                case "resetQueue":
                    session.queue = null;
                    return null;
                case "setQueueTitle":
                    session.queueTitle = (CharSequence) args[0];
                    return null;
                case "setExtras":
                    session.extras = (Bundle) args[0];
                    return null;
                case "setLaunchPendingIntent":
                    session.launchIntent = (PendingIntent) args[0];
                    return null;
                case "setFlags":
                    // The Integer argument is widened into the long flags field.
                    session.flags = (Integer) args[0];
                    return null;
                case "setPlaybackToRemote":
                    session.volumeControl = (Integer) args[0];
                    // The current volume is left unchanged here and only changes through
                    // setCurrentVolume.
                    session.maxVolume = (Integer) args[1];
                    return null;
                case "setCurrentVolume":
                    session.currentVolume = (Integer) args[0];
                    return null;
                default:
                    return null;
            }
        });
    }

    private static ISessionController controller(Context context, Session session) {
        // AudioManager is looked up once, when the controller is created, and is then reused by
        // every local volume call.
        AudioManager audio = context.getSystemService(AudioManager.class);
        return proxy(ISessionController.class, (method, args) -> {
            switch (method.getName()) {
                // A session playing locally: the system sets the music stream's volume; a remote
                // one's volume goes to the session.
                case "setVolumeTo":
                    if (session.volumeControl >= 0) {
                        return dispatch(session.callback, method.getName(), args);
                    }
                    // args[2] is the volume value and args[3] the flags; the first two arguments
                    // are the package names.
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (Integer) args[2], (Integer) args[3]);
                    return null;
                case "adjustVolume":
                    if (session.volumeControl >= 0) {
                        return dispatch(session.callback, method.getName(), args);
                    }
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, (Integer) args[2], (Integer) args[3]);
                    return null;
                case "getMetadata":
                    return session.metadata;
                case "getPlaybackState":
                    return session.state;
                case "getQueue":
                    // A reset queue stays null instead of becoming an empty slice, so the
                    // controller sees no queue at all.
                    return session.queue == null ? null : new ParceledListSlice<>(session.queue);
                case "getQueueTitle":
                    return session.queueTitle;
                case "getExtras":
                    return session.extras;
                case "getLaunchPendingIntent":
                    return session.launchIntent;
                case "getPackageName":
                    return session.packageName;
                case "getTag":
                    return session.tag;
                case "getFlags":
                    return session.flags;
                case "getVolumeAttributes":
                    // Local sessions get null; remote ones get a PlaybackInfo built from the
                    // stored control, maximum and current volume, with default audio attributes.
                    return session.volumeControl < 0 ? null : new MediaController.PlaybackInfo(MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE,
                            session.volumeControl, session.maxVolume, session.currentVolume, new AudioAttributes.Builder().build(), null);
                default:
                    // Anything not answered from the record, such as play or seekTo, goes to the
                    // session's callback.
                    return dispatch(session.callback, method.getName(), args);
            }
        });
    }

    /**
     * A transport call play(pkg, ...) reaches the session as onPlay(pkg, pid, uid, ...); a volume
     * call (pkg, opPkg, value, flags) as (pkg, pid, uid, value).
     */
    private static Object dispatch(ISessionCallback callback, String name, Object[] args) throws Exception {
        // Calls with no leading package string are dropped, since the callback signature needs a
        // package name to put first.
        if (args == null || args.length == 0 || !(args[0] instanceof String)) {
            return null;
        }
        if ("setVolumeTo".equals(name) || "adjustVolume".equals(name)) {
            // The volume arguments shrink to package and value, dropping opPkg and flags, so
            // setVolumeTo ends up matching a four-parameter callback method.
            args = new Object[]{args[0], args[2]};
        }
        // Most names gain an "on" prefix, for example fastForward becomes onFastForward; three
        // controller names map to differently named callbacks.
        String target = "skipToQueueItem".equals(name) ? "onSkipToTrack"
                : "sendCustomAction".equals(name) ? "onCustomAction"
                : "sendCommand".equals(name) ? "onCommand"
                : "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : ISessionCallback.class.getMethods()) {
            // Matches need two more parameters than the call had, for the pid and uid inserted
            // after the package: seekTo(pkg, pos) has length 2 and finds a four-parameter
            // onSeekTo. The first match is invoked, and a call with no match is silently dropped.
            if (method.getName().equals(target) && method.getParameterCount() == args.length + 2) {
                Object[] callArgs = new Object[args.length + 2];
                callArgs[0] = args[0];
                callArgs[1] = Process.myPid();
                callArgs[2] = Process.myUid();
                // The remaining arguments shift from index 1 to index 3, after package, pid and
                // uid.
                System.arraycopy(args, 1, callArgs, 3, args.length - 1);
                method.invoke(callback, callArgs);
                return null;
            }
        }
        return null;
    }

    /**
     * Like InvocationHandler but without the proxy instance, so each handler only needs to see the
     * method and its arguments.
     */
    private interface Handler {
        Object handle(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Handler handler) {
        // Each proxy owns one Binder, so asBinder returns the same object for the proxy's whole
        // life.
        Binder binder = new Binder();
        InvocationHandler invocation = (proxy, method, args) -> {
            if ("asBinder".equals(method.getName())) {
                return binder;
            }
            // Object methods are answered locally: equals and hashCode go by proxy identity, and
            // toString gives the interface's simple name.
            if (method.getDeclaringClass() == Object.class) {
                return "equals".equals(method.getName()) ? proxy == args[0]
                        : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object result = handler.handle(method, args);
            Class<?> returnType = method.getReturnType();
            // Proxy fails when a handler returns null for a primitive return type, so a null
            // result is replaced with false for boolean, 0L for long and Integer 0 for other
            // primitives.
            if (result != null || !returnType.isPrimitive() || returnType == void.class) {
                return result;
            }
            if (returnType == boolean.class) {
                return false;
            }
            return returnType == long.class ? (Object) 0L : (Object) 0;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, invocation);
    }
}
