/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Runs the uploads. Running uploads are kept by upload id.
 */
public class UploadService extends Service {
    private static final Map<String, Future<?>> uploadTasks = new LinkedHashMap<>();

    /**
     * The ids of the uploads that are running or waiting.
     */
    public static synchronized List<String> getTaskList() {
        return new ArrayList<>(uploadTasks.keySet());
    }

    public static synchronized void stopUpload(String uploadId) {
        Future<?> task = uploadTasks.remove(uploadId);
        if (task != null) {
            task.cancel(true);
        }
    }

    public static synchronized void stopAllUploads() {
        for (Future<?> task : uploadTasks.values()) {
            task.cancel(true);
        }
        uploadTasks.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
