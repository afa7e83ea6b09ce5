/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice.protocols.binary;

import android.content.Context;

import net.gotev.uploadservice.data.UploadNotificationConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads one file as the raw body of a request to the server's URL.
 */
public class BinaryUploadRequest {
    private final Context context;
    private final String serverUrl;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String uploadId;
    private String fileToUpload;
    private NotificationConfigFactory notificationConfig;
    private boolean usesFixedLengthStreamingMode = true;

    /**
     * Makes the notification settings of an upload from its id.
     */
    public interface NotificationConfigFactory {
        UploadNotificationConfig create(Context context, String uploadId);
    }

    public BinaryUploadRequest(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public BinaryUploadRequest setUploadID(String uploadId) {
        this.uploadId = uploadId;
        return this;
    }

    /**
     * A file path or a content URI.
     */
    public BinaryUploadRequest setFileToUpload(String path) {
        this.fileToUpload = path;
        return this;
    }

    public BinaryUploadRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public BinaryUploadRequest setNotificationConfig(NotificationConfigFactory notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    public BinaryUploadRequest setUsesFixedLengthStreamingMode(boolean value) {
        this.usesFixedLengthStreamingMode = value;
        return this;
    }

    /**
     * Starts the upload and returns its id.
     */
    public String startUpload() {
        // The transfer itself is not written yet in this stand-in.
        throw new UnsupportedOperationException("Uploads are not implemented in this stand-in yet");
    }
}
