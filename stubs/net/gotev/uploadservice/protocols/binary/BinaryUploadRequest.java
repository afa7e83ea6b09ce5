/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice.protocols.binary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;

import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.task.UploadTaskObserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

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
     * Hands the upload to UploadService and returns its id.
     */
    public String startUpload() {
        if (uploadId == null) {
            uploadId = UUID.randomUUID().toString();
        }
        UploadService.enqueue(context, uploadId, this);
        return uploadId;
    }

    /**
     * Sends the file as the body of a POST, on the calling thread; each step is posted to the
     * observer through the handler. A stopped upload (the thread interrupted) ends with an error.
     */
    public void run(Handler handler, final UploadTaskObserver observer) {
        final UploadNotificationConfig config = notificationConfig == null ? null : notificationConfig.create(context, uploadId);
        final int notificationId = uploadId.hashCode();
        final long startTime = System.currentTimeMillis();
        final long[] uploaded = {0, 0};
        Uri uri = fileToUpload.startsWith("content:") ? Uri.parse(fileToUpload) : Uri.fromFile(new File(fileToUpload));
        long total = 0;
        try (AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
             final InputStream input = descriptor.createInputStream()) {
            total = descriptor.getLength();
            final long totalBytes = total;
            handler.post(() -> observer.onStart(new UploadInfo(uploadId, startTime, 0, totalBytes, 0), notificationId, config));
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    // The type goes in the request's own Content-Type header.
                    return null;
                }

                @Override
                public long contentLength() {
                    return usesFixedLengthStreamingMode ? totalBytes : -1;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = input.read(buffer)) != -1; ) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Upload " + uploadId + " was stopped");
                        }
                        sink.write(buffer, 0, n);
                        uploaded[0] += n;
                        long now = System.currentTimeMillis();
                        if (now - uploaded[1] >= UploadServiceConfig.getUploadProgressNotificationIntervalMillis()) {
                            uploaded[1] = now;
                            final UploadInfo info = new UploadInfo(uploadId, startTime, uploaded[0], totalBytes, 0);
                            handler.post(() -> observer.onProgress(info, notificationId, config));
                        }
                    }
                }
            };
            // Requests here are always sent as POST, with no way to pick another method, unlike
            // the library's upload requests, which accept a method setter.
            Request.Builder request = new Request.Builder().url(serverUrl).post(body);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            // The stub makes one attempt and ignores UploadServiceConfig's retry policy, which the
            // library applies before failing. A non-2xx reply reaches onError as a plain
            // IOException without the server's response. The library instead reports an
            // UploadError that carries the ServerResponse.
            try (Response response = UploadServiceConfig.getHttpStack().newCall(request.build()).execute()) {
                final UploadInfo info = new UploadInfo(uploadId, startTime, uploaded[0], totalBytes, 0);
                if (!response.isSuccessful()) {
                    throw new IOException("Upload " + uploadId + " failed: HTTP " + response.code());
                }
                final ServerResponse serverResponse = new ServerResponse(response.code(), response.body() == null ? new byte[0] : response.body().bytes());
                handler.post(() -> observer.onProgress(info, notificationId, config));
                handler.post(() -> observer.onSuccess(info, notificationId, config, serverResponse));
            }
        } catch (IOException | RuntimeException e) {
            final UploadInfo info = new UploadInfo(uploadId, startTime, uploaded[0], total, 0);
            handler.post(() -> observer.onError(info, notificationId, config, e));
        }
        final UploadInfo info = new UploadInfo(uploadId, startTime, uploaded[0], total, 0);
        handler.post(() -> observer.onCompleted(info, notificationId, config));
    }
}
