/*
 * Stand-in for net.gotev:uploadservice 4.x, which no registry here serves (only 3.3, another API).
 * Only the members the app calls, written from those calls.
 */
package net.gotev.uploadservice;

import android.app.Application;

import net.gotev.uploadservice.network.HttpStack;
import net.gotev.uploadservice.observer.task.UploadTaskObserver;

/**
 * Settings every upload uses, set once by the app.
 */
public class UploadServiceConfig {
    static Application context;
    static String defaultNotificationChannel;
    static boolean isDebug;
    static long uploadProgressNotificationIntervalMillis = 1000;
    static HttpStack httpStack;
    static NotificationHandlerFactory notificationHandlerFactory;

    /**
     * Makes the observer that is told of each upload's progress and end.
     */
    public interface NotificationHandlerFactory {
        UploadTaskObserver create(UploadService uploadService);
    }

    public static void initialize(Application context, String defaultNotificationChannel, boolean debug) {
        UploadServiceConfig.context = context;
        UploadServiceConfig.defaultNotificationChannel = defaultNotificationChannel;
        UploadServiceConfig.isDebug = debug;
    }

    public static void setUploadProgressNotificationIntervalMillis(long value) {
        uploadProgressNotificationIntervalMillis = value;
    }

    public static void setHttpStack(HttpStack value) {
        httpStack = value;
    }

    public static HttpStack getHttpStack() {
        return httpStack;
    }

    public static long getUploadProgressNotificationIntervalMillis() {
        return uploadProgressNotificationIntervalMillis;
    }

    public static void setNotificationHandlerFactory(NotificationHandlerFactory value) {
        notificationHandlerFactory = value;
    }
}
