/*
 * Wraps the platform DisplayManager to read the default display's current mode, supported modes
 * and HDR types, to request a mode for a window, and to report mode changes. Platform modes are
 * copied into Display.Mode values. Each caller's UhdHelperListener is wrapped in a platform
 * DisplayListener that filters the display events, and the map keeps the pairing so unregistering
 * can find the wrapper.
 */
package es.prilevel.tv.media.Display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and requests the default display's modes and HDR capabilities through the platform.
 */
public class UhdHelper {
    private final DisplayManager displayManager;
    /**
     * Keyed by the caller's listener, valued by the platform listener registered for it.
     */
    private final Map<UhdHelperListener, DisplayManager.DisplayListener> listeners = new HashMap<>();

    public UhdHelper(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    private android.view.Display getDisplay() {
        // May be null; every caller here checks before using it.
        return displayManager.getDisplay(android.view.Display.DEFAULT_DISPLAY);
    }

    private static Display.Mode toMode(android.view.Display.Mode mode) {
        return new Display.Mode(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());
    }

    public Display.Mode getMode() {
        android.view.Display display = getDisplay();
        // Null when there is no default display.
        return display == null ? null : toMode(display.getMode());
    }

    public Display.Mode[] getSupportedModes() {
        android.view.Display display = getDisplay();
        if (display == null) {
            return null;
        }
        android.view.Display.Mode[] supported = display.getSupportedModes();
        // Same length and order as the platform's array.
        Display.Mode[] modes = new Display.Mode[supported.length];
        for (int i = 0; i < supported.length; i++) {
            modes[i] = toMode(supported[i]);
        }
        return modes;
    }

    /**
     * The HDR types of the display: 1 Dolby Vision, 2 HDR10, 3 HLG, 4 HDR10+.
     */
    public List<Integer> getHDRSupport() {
        // An empty list, not null, when there is no display or it reports no HDR capabilities.
        List<Integer> types = new ArrayList<>();
        android.view.Display display = getDisplay();
        android.view.Display.HdrCapabilities capabilities = display == null ? null : display.getHdrCapabilities();
        if (capabilities != null) {
            for (int type : capabilities.getSupportedHdrTypes()) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Asks for the mode through the window; mode id 0 clears the preference. allowOverride is
     * kept for the callers' signature: the window request is all the platform offers.
     */
    public void setPreferredDisplayModeId(Window window, int modeId, boolean allowOverride) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.preferredDisplayModeId = modeId;
        window.setAttributes(params);
    }

    /**
     * Reports only changes of the default display's mode: rotations and state changes, which
     * the platform reports the same way, keep the mode id.
     */
    public void registerModeChangeListener(final UhdHelperListener listener) {
        Display.Mode registered = getMode();
        // A one-element array, because the anonymous class below may capture only final locals yet
        // must update the last id. It is -1 when no mode could be read, so the first change is
        // reported. Example: registered with id 1, a change to id 2 is reported and stored, and a
        // later rotation that keeps id 2 is not.
        final int[] lastModeId = {registered == null ? -1 : registered.getModeId()};
        DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Events for other displays give null and are ignored.
                Display.Mode mode = displayId == android.view.Display.DEFAULT_DISPLAY ? getMode() : null;
                if (mode != null && mode.getModeId() != lastModeId[0]) {
                    lastModeId[0] = mode.getModeId();
                    listener.onModeChanged(mode);
                }
            }
        };
        listeners.put(listener, displayListener);
        // Events arrive on the main looper, so onModeChanged runs on the main thread.
        displayManager.registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
    }

    public void unregisterDisplayModeChangeListener(UhdHelperListener listener) {
        // Null for a listener that was never registered or was already removed; then nothing is
        // unregistered.
        DisplayManager.DisplayListener displayListener = listeners.remove(listener);
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
    }
}
