/*
 * Callback UhdHelper calls on the main thread when the default display's mode id changes.
 */
package es.prilevel.tv.media.Display;

public interface UhdHelperListener {
    void onModeChanged(Display.Mode mode);
}
