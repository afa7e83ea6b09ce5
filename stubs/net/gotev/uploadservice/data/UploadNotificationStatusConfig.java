/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice.data;

/**
 * The title and message of an upload notification in one state.
 */
public class UploadNotificationStatusConfig {
    private final String title;
    private final String message;

    public UploadNotificationStatusConfig(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
