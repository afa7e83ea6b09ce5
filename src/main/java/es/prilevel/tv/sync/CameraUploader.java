/*
 * Finds the camera photos and videos that the current server has not yet received from this device
 * and queues each one for background upload. The steps run in a fixed order. First the server's
 * URL is resolved. Then the device's upload history is fetched from Devices/CameraUploads. Last,
 * the local files from the configured folders are compared with that history by id. The access
 * token headers are built once per pass and reused for every queued file.
 */
package es.prilevel.tv.sync;

import android.content.Context;

import es.prilevel.tv.AndroidAppHost;
import es.prilevel.tv.apiinteraction.ApiClient;
import es.prilevel.tv.apiinteraction.RequestHelper;
import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.http.HttpRequest;
import es.prilevel.tv.model.apiclient.ConnectionMode;
import es.prilevel.tv.model.apiclient.ServerInfo;
import es.prilevel.tv.model.devices.LocalFileInfo;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.model.serialization.IJsonSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uploads the photos and videos of the camera folders chosen in the settings that one server
 * doesn't have yet. The server lists what this device uploaded to it; each new file is handed to
 * the upload manager, which sends it in the background.
 */
public class CameraUploader {
    private final ApiClient apiClient;
    private final AndroidUploadManager uploadManager;
    private final AndroidAppHost appHost;
    private final CameraRoll cameraRoll;
    private final IJsonSerializer jsonSerializer;
    private final Context context;
    private final ILogger logger;

    public interface Callback {
        void onSuccess();
        void onFailure();
    }

    /**
     * What the server holds from this device.
     */
    private static class UploadHistory {
        /**
         * The field name must match the member of the server's JSON, since the serializer fills it
         * by name.
         */
        List<LocalFileInfo> FilesUploaded;
    }

    public CameraUploader(ApiClient apiClient, AndroidUploadManager uploadManager, AndroidAppHost appHost, CameraRoll cameraRoll,
                          IJsonSerializer jsonSerializer, Context context, ILogger logger) {
        this.apiClient = apiClient;
        this.uploadManager = uploadManager;
        this.appHost = appHost;
        this.cameraRoll = cameraRoll;
        this.jsonSerializer = jsonSerializer;
        this.context = context;
        this.logger = logger;
    }

    /**
     * The server id also groups uploads in the upload manager, which is how cancelUploads finds
     * them.
     */
    public String getUploadServerId() {
        return apiClient.getServerId();
    }

    public void cancelUploads() {
        AndroidUploadManager.cancelUploadsForServer(getUploadServerId());
    }

    /**
     * Reports success once every new file is handed to the upload manager, failure when the
     * server can't be reached or doesn't answer.
     */
    public void uploadCameraRoll(final Callback callback) {
        // The URL is resolved first, because getUrl below builds on the address that this step
        // picks.
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            public void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
                // On success the history request runs on the resolved URL; the callback is passed
                // along and answered there.
                getUploadHistory(callback);
            }

            @Override
            public void onServerConnectionFailed(ServerInfo server) {
                callback.onFailure();
            }
        });
    }

    private HashMap<String, String> getHeaders() {
        HttpRequest request = new HttpRequest();
        // The same headers as the API client's own requests, including the access token, so the
        // server knows the user.
        ApiClient.setRequestHeaders(request, context, apiClient.getAccessToken());
        return request.getRequestHeaders();
    }

    private void getUploadHistory(final Callback callback) {
        HashMap<String, String> query = new HashMap<>();
        // The history is asked for by device, so files uploaded from other devices are not counted
        // as uploaded.
        query.put("DeviceId", appHost.getDeviceId());

        HttpRequest request = new HttpRequest();
        request.setUrl(apiClient.getUrl("Devices/CameraUploads", query));
        request.setMethod("GET");
        request.setRequestHeaders(getHeaders());

        RequestHelper.getString(context, request, logger, new Response<String>() {
            @Override
            public void onResponse(String response) {
                UploadHistory history = jsonSerializer.DeserializeFromString(response, UploadHistory.class);
                // Success is reported as soon as the files are queued; whether each upload then
                // succeeds is up to the upload manager.
                uploadNewFiles(history.FilesUploaded);
                callback.onSuccess();
            }

            @Override
            public void onError(Exception ex) {
                logger.ErrorException("CameraUploader: Error getting upload history from %s", ex, apiClient.getServerName());
                callback.onFailure();
            }
        });
    }

    private void uploadNewFiles(List<LocalFileInfo> uploaded) {
        Set<String> uploadedIds = new HashSet<>();
        // Without a history list every local file is treated as new.
        if (uploaded != null) {
            for (LocalFileInfo file : uploaded) {
                uploadedIds.add(file.getId());
            }
        }

        // Photos come first and videos after them, all from the same folder list.
        String[] folders = new AppSettings(context).getCameraUploadFolders();
        List<LocalFileInfo> files = new ArrayList<>(cameraRoll.getLocalPhotos(folders));
        files.addAll(cameraRoll.getLocalVideos(folders));

        // One header map is built and shared by every upload in this pass.
        HashMap<String, String> headers = getHeaders();
        int count = 0;
        for (LocalFileInfo file : files) {
            // Only the id decides whether a file is new, so a renamed or moved file with the same
            // id is skipped.
            if (uploadedIds.contains(file.getId())) {
                continue;
            }
            HashMap<String, String> query = new HashMap<>();
            query.put("DeviceId", appHost.getDeviceId());
            query.put("Album", file.getAlbum());
            query.put("Name", file.getName());
            query.put("Id", file.getId());
            // The file's album, name and id travel in the query string, and each file gets its own
            // URL.
            uploadManager.uploadFile(getUploadServerId(), file, apiClient.getUrl("Devices/CameraUploads", query), headers);
            count++;
        }
        // For example, "3 new file(s) of 40" means 37 files were already on the server.
        logger.Info("CameraUploader: %d new file(s) of %d for %s", count, files.size(), apiClient.getServerName());
    }
}
