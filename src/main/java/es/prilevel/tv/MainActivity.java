package es.prilevel.tv;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.work.ExistingWorkPolicy;

import org.json.JSONObject;

import es.prilevel.tv.apiinteraction.Response;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.download.exo.ExoDownloadManager;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.media.DefaultScreenBrightnessObserver;
import es.prilevel.tv.media.MediaPlayerBridge;
import es.prilevel.tv.media.MediaService;
import es.prilevel.tv.media.VideoManager;
import es.prilevel.tv.media.tv.RecommendationManager;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.networking.CertificateManager;
import es.prilevel.tv.sync.AndroidSync;
import es.prilevel.tv.sync.AppSettings;
import es.prilevel.tv.sync.CameraRoll;
import es.prilevel.tv.webviews.IWebView;
import es.prilevel.tv.webviews.NativeWebView;

import java.util.concurrent.CountDownLatch;

/**
 * The app's start: hosts the page in a WebView and hands it the Java bridges.
 */
public class MainActivity extends AppCompatActivity {
    public static final int FILE_CHOOSER_REQUEST = 996;

    public ValueCallback<Uri[]> FileChooserCallback;

    private ILogger logger;
    private IWebView webView;
    private MediaBrowserCompat mediaBrowser;
    private VideoManager videoManager;
    private boolean isPlaybackLocal = true;
    private RecommendationManager recommendationManager;
    private Intent startIntent;

    /**
     * Hands the page the ready JavaScript that background work broadcasts.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            webView.sendJavaScript(intent.getStringExtra("message"));
        }
    };

    /**
     * Hands the page the push messages the FCM service broadcasts.
     */
    private final BroadcastReceiver fcmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    };

    /**
     * LocalPlaybackExoPlayer sends this, synchronously, before it plays a video: the video's
     * surface goes into an aspect-ratio frame in the activity's video frame, behind the page.
     */
    private final BroadcastReceiver beforePlayVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ensureVideoManager();
            FrameLayout videoFrame = findViewById(R.id.video_layout);
            videoFrame.removeAllViews();
            AspectRatioFrameLayout surfaceFrame = new AspectRatioFrameLayout(MainActivity.this);
            videoFrame.addView(surfaceFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            MediaSourceInfo mediaSource = new GsonJsonSerializer().DeserializeFromString(intent.getStringExtra("mediaSource"), MediaSourceInfo.class);
            videoManager.onBeforePlayVideo(new SurfaceView(MainActivity.this), surfaceFrame, videoFrame, mediaSource,
                    intent.getIntExtra(DefaultScreenBrightnessObserver.LAST_BRIGHTNESS_VALUE, DefaultScreenBrightnessObserver.BRIGHTNESS_VALUE_INVALID));
        }
    };

    private final BroadcastReceiver videoDestroyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (videoManager != null) {
                videoManager.onVideoDestroy();
            }
        }
    };

    /**
     * Hands the page the commands the session sends its player when the page's player is remote.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendCommand(intent.getStringExtra("command"));
        }
    };

    /**
     * The player could not open a stream for an SSL reason: the certificate the page's WebView
     * holds is checked against the accepted ones, as handleSslError does.
     */
    private final BroadcastReceiver verifyCertificateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SslCertificate certificate = webView.getCurrentCertificate();
            boolean accepted = certificate != null && CertificateManager.isAccepted(MainActivity.this, certificate);
            logger.Info("Current certificate of %s: %s", webView.getURL(), accepted ? "accepted" : "not accepted");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = AppLogger.getLogger(this);
        setContentView(R.layout.activity_main);

        webView = new NativeWebView(this, logger, this, (ViewGroup) findViewById(R.id.main_layout));
        addJavascriptInterface(new AndroidAppHost(this, logger));
        addJavascriptInterface(new ShortcutHelper(this, new GsonJsonSerializer()));
        addJavascriptInterface(((MainApp) getApplication()).getConnectionManager().getCredentialManager());
        addJavascriptInterface(new ExoDownloadManager(this, logger));
        addJavascriptInterface(new AndroidSync(logger, this));
        addJavascriptInterface(new AppSettings(this));
        addJavascriptInterface(new CameraRoll(this));
        addJavascriptInterface(new MediaPlayerBridge(logger, this));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.registerReceiver(messageReceiver, new IntentFilter("es.prilevel.tv.ACTION_SEND_MESSAGE"));
        broadcasts.registerReceiver(commandReceiver, new IntentFilter(MediaService.ACTION_SEND_COMMAND));
        broadcasts.registerReceiver(fcmReceiver, new IntentFilter("FcmData"));
        broadcasts.registerReceiver(beforePlayVideoReceiver, new IntentFilter("beforePlayVideo"));
        broadcasts.registerReceiver(videoDestroyReceiver, new IntentFilter("videoDestroy"));
        broadcasts.registerReceiver(verifyCertificateReceiver, new IntentFilter("verifyCurrentCertificate"));
        // The TV home screen's rows, refreshed when an episode ends and when the app is left.
        recommendationManager = new RecommendationManager(((MainApp) getApplication()).getConnectionManager(), getApplicationContext(), logger);
        broadcasts.registerReceiver(recommendationManager, new IntentFilter("es.prilevel.tv.ACTION_PLAYBACK_END"));
        webView.loadUrl(getString(R.string.page_url));

        // The background sync and camera upload, with the network the current settings allow.
        AppJobScheduler.createOrUpdatePeriodicWork(this, AppSyncWorker.class, AppSyncWorker.TAG, false);
        AppJobScheduler.createOrUpdatePeriodicWork(this, CameraUploadWorker.class, CameraUploadWorker.TAG, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppJobScheduler.scheduleContentUriTriggerWork(this, CameraUploadWorker.class, CameraUploadWorker.TAG, true, ExistingWorkPolicy.KEEP);
        }

        // The activity's media controller, which the player bridge drives, is the session's.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MediaService.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                MediaControllerCompat.setMediaController(MainActivity.this, new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken()));
            }
        }, null);
        mediaBrowser.connect();

        // The intent the activity was created with is handled once the page can receive its event.
        startIntent = getIntent();
    }

    private void addJavascriptInterface(Object bridge) {
        webView.addJavascriptInterface(bridge, bridge.getClass().getSimpleName());
    }

    public IWebView getWebView() {
        return webView;
    }

    /**
     * Sends a command to MediaService. Where Android refuses to start a service from the background,
     * it is started as a foreground service, and the command asks it to show its notification.
     */
    public void tryStartService(Intent intent) {
        try {
            startService(intent);
        } catch (IllegalStateException ex) {
            intent.putExtra("startForeground", true);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    public VideoManager getVideoManager() {
        return videoManager;
    }

    /**
     * Makes the video manager on the UI thread; the bridges call this from their own thread.
     */
    public void ensureVideoManager() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (videoManager == null) {
                videoManager = new VideoManager(this, logger);
            }
            return;
        }
        final CountDownLatch made = new CountDownLatch(1);
        runOnUiThread(() -> {
            ensureVideoManager();
            made.countDown();
        });
        try {
            made.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean getIsPlaybackLocal() {
        return isPlaybackLocal;
    }

    /**
     * Switches the session between the local player and a remote one (playerId names it).
     */
    public void setPlayback(boolean isLocal, String playerId) {
        isPlaybackLocal = isLocal;
        Intent intent = new Intent(this, MediaService.class);
        intent.setAction(MediaService.ACTION_CMD);
        intent.putExtra(MediaService.CMD_NAME, MediaService.SET_PLAYBACK);
        intent.putExtra("isLocalPlayer", isLocal);
        intent.putExtra("playerId", playerId);
        tryStartService(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("ACTION_APPSHORTCUT".equals(intent.getAction())) {
            sendEvent("appshortcut", "id", intent.getStringExtra("shortcutid"));
        } else if ("FcmData".equals(intent.getAction())) {
            sendEvent("fcmdata", "msg", intent.getStringExtra("msg"));
        } else if (MediaService.ACTION_START_PLAYBACK.equals(intent.getAction())) {
            // A home screen program: the page plays that server's item.
            webView.sendJavaScript("document.dispatchEvent(new CustomEvent(\"startplayback\",{detail:{serverId:" + JSONObject.quote(intent.getStringExtra("serverId"))
                    + ",itemId:" + JSONObject.quote(intent.getStringExtra("itemId")) + "}}));");
        }
    }

    /**
     * Dispatches a DOM CustomEvent to the page whose detail holds one string value.
     */
    private void sendEvent(String name, String key, String value) {
        webView.sendJavaScript("document.dispatchEvent(new CustomEvent(\"" + name + "\",{detail:{" + key + ":" + JSONObject.quote(value) + "}}));");
    }

    public void sendCommand(String command) {
        sendEvent("command", "command", command);
    }

    /**
     * Sends a key to the page as a KeyboardEvent on the focused element.
     */
    public void sendKeyEvent(String type, String key, int keyCode, boolean repeat) {
        webView.sendJavaScript("(document.activeElement||document).dispatchEvent(new KeyboardEvent(\"" + type + "\",{key:" + JSONObject.quote(key)
                + ",keyCode:" + keyCode + ",which:" + keyCode + ",repeat:" + repeat + ",bubbles:true,cancelable:true}));");
    }

    /**
     * Proceeds with a certificate the user accepted, the same list the HTTP client trusts. Any
     * other is shown to the user: Accept adds it to that list, Cancel or dismissing refuses it.
     */
    public void handleSslError(final SslError error, final Response<Boolean> response) {
        final SslCertificate certificate = error.getCertificate();
        if (CertificateManager.isAccepted(this, certificate)) {
            answerSslError(error, response, true);
            return;
        }
        runOnUiThread(() -> {
            final boolean[] accepted = {false};
            new AlertDialog.Builder(this)
                    .setTitle(R.string.certificate_title)
                    .setMessage(getString(R.string.certificate_message, error.getUrl(),
                            certificate.getIssuedTo().getDName(), CertificateManager.getFingerprint(certificate)))
                    .setPositiveButton(R.string.certificate_accept, (dialog, which) -> {
                        CertificateManager.accept(this, certificate);
                        accepted[0] = true;
                    })
                    .setNegativeButton(R.string.certificate_cancel, null)
                    .setOnDismissListener(dialog -> answerSslError(error, response, accepted[0]))
                    .show();
        });
    }

    private void answerSslError(SslError error, Response<Boolean> response, boolean accepted) {
        logger.Info("%s certificate for %s", accepted ? "Accepting" : "Refusing", error.getUrl());
        response.onResponse(accepted);
    }

    /**
     * Opens a link outside the app; a type or package narrows which app opens it.
     */
    public void launchIntent(Uri uri, String mimeType, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType == null) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            logger.ErrorException("No app opens %s", ex, uri);
        }
    }

    public void shareFile(Uri uri, String name, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, name));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && FileChooserCallback != null) {
            FileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            FileChooserCallback = null;
        }
    }

    /**
     * The page has loaded: the player hands it what it is playing, and the start intent its event.
     */
    public void onPageLoaded() {
        sendAppBroadcast("es.prilevel.tv.ACTION_APP_READY");
        Intent intent = startIntent;
        startIntent = null;
        handleIntent(intent);
    }

    private void sendAppBroadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
        if (videoManager != null) {
            videoManager.onAppResume();
        }
        sendAppBroadcast("es.prilevel.tv.ACTION_APP_RESUME");
    }

    /**
     * Video shown on a presentation display goes on playing while the app is in the background.
     */
    @Override
    protected void onPause() {
        if (videoManager != null) {
            videoManager.onAppPause(videoManager.getPresentation() != null);
        }
        sendAppBroadcast("es.prilevel.tv.ACTION_APP_PAUSE");
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (videoManager != null) {
            videoManager.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        recommendationManager.loadAllChannels();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(messageReceiver);
        broadcasts.unregisterReceiver(commandReceiver);
        broadcasts.unregisterReceiver(fcmReceiver);
        broadcasts.unregisterReceiver(beforePlayVideoReceiver);
        broadcasts.unregisterReceiver(videoDestroyReceiver);
        broadcasts.unregisterReceiver(verifyCertificateReceiver);
        broadcasts.unregisterReceiver(recommendationManager);
        if (videoManager != null) {
            videoManager.release();
        }
        mediaBrowser.disconnect();
        webView.destroy();
        super.onDestroy();
    }
}
