/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import net.gotev.uploadservice.observer.task.UploadTaskObserver;
import net.gotev.uploadservice.protocols.binary.BinaryUploadRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the uploads, each on its own thread, and tells the observer that the app's factory makes of
 * each step on the main thread. Uploads are kept by upload id while they wait or run; the service
 * stops itself when none is left.
 */
public class UploadService extends Service {
    private static final Map<String, BinaryUploadRequest> waitingTasks = new LinkedHashMap<>();
    private static final Map<String, Future<?>> uploadTasks = new LinkedHashMap<>();
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final int FOREGROUND_NOTIFICATION_ID = 1234;

    private Handler handler;
    private UploadTaskObserver observer;

    /**
     * Keeps the request until the service runs it. An id that is already waiting or running is
     * left as it is.
     */
    public static synchronized void enqueue(Context context, String uploadId, BinaryUploadRequest request) {
        if (waitingTasks.containsKey(uploadId) || uploadTasks.containsKey(uploadId)) {
            return;
        }
        waitingTasks.put(uploadId, request);
        ContextCompat.startForegroundService(context, new Intent(context, UploadService.class));
    }

    /**
     * The ids of the uploads that are running or waiting.
     */
    public static synchronized List<String> getTaskList() {
        List<String> result = new ArrayList<>(waitingTasks.keySet());
        result.addAll(uploadTasks.keySet());
        return result;
    }

    /**
     * A running upload is interrupted and ends with an error.
     */
    public static synchronized void stopUpload(String uploadId) {
        waitingTasks.remove(uploadId);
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
        waitingTasks.clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        observer = UploadServiceConfig.notificationHandlerFactory.create(this);
        // Started as a foreground service, so uploads go on while the app is in the background.
        startForeground(FOREGROUND_NOTIFICATION_ID, new NotificationCompat.Builder(this, UploadServiceConfig.defaultNotificationChannel)
                .setSmallIcon(getApplicationInfo().icon)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (UploadService.class) {
            for (Map.Entry<String, BinaryUploadRequest> entry : waitingTasks.entrySet()) {
                final String uploadId = entry.getKey();
                final BinaryUploadRequest request = entry.getValue();
                uploadTasks.put(uploadId, executor.submit(() -> {
                    request.run(handler, observer);
                    synchronized (UploadService.class) {
                        uploadTasks.remove(uploadId);
                        if (uploadTasks.isEmpty() && waitingTasks.isEmpty()) {
                            stopSelf();
                        }
                    }
                }));
            }
            waitingTasks.clear();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
