/*
 * Lets JavaScript in a WebView write to the app logger and start background work. The start
 * methods enqueue one-time jobs through AppJobScheduler.
 */
package es.prilevel.tv.sync;

import android.content.Context;
import android.webkit.JavascriptInterface;

import es.prilevel.tv.AppJobScheduler;
import es.prilevel.tv.AppSyncWorker;
import es.prilevel.tv.CameraUploadWorker;
import es.prilevel.tv.model.logging.ILogger;

public class AndroidSync {
    private ILogger logger;
    private Context context;

    public AndroidSync(ILogger  logger, Context context){
        this.logger = logger;
        this.context = context;
    }

    @JavascriptInterface
    public void log(String message){
        logger.Info(message);
    }

    @JavascriptInterface
    public void logerror(String message){
        logger.Error(message);
    }

    @JavascriptInterface
    public void onCompleted(){
        onCompletedInternal();
    }

    /**
     * Called by onCompleted and left empty here, so the JavaScript completion signal currently has
     * no effect.
     */
    public void onCompletedInternal(){

    }

    @JavascriptInterface
    public void startCameraUpload(){
        AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, CameraUploadWorker.TAG, false, true);
    }

    @JavascriptInterface
    public void startSync(){
        // startSync always queues the camera upload job before the sync job. The two calls differ
        // only in their final flag, whose meaning lies in AppJobScheduler.
        AppJobScheduler.scheduleOneTimeWork(context, CameraUploadWorker.class, CameraUploadWorker.TAG,false, true);
        AppJobScheduler.scheduleOneTimeWork(context, AppSyncWorker.class, AppSyncWorker.TAG,false, false);
    }
}
