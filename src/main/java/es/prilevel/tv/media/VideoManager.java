/*
 * Connects the activity's video views to the playback service and manages where and how video is
 * shown. It never touches a player directly: every action is an intent with a CMD_NAME extra sent
 * through mActivity.tryStartService to MediaService. The expected order is construction (registers
 * listeners and copies the subtitle font), onBeforePlayVideo for each playback, onVideoDestroy
 * when playback ends, and release when the activity goes away. When the media router reports a
 * suitable external display, video and subtitle views are moved onto a SecondaryDisplay
 * presentation. The class also handles brightness, the frame's aspect ratio and resize mode, and
 * display mode switching through DisplayHelper.
 */
package es.prilevel.tv.media;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.media.Display.DisplayHelper;
import es.prilevel.tv.media.Display.UhdHelperListener;
import es.prilevel.tv.model.dto.MediaSourceInfo;
import es.prilevel.tv.model.entities.MediaStream;
import es.prilevel.tv.model.logging.ILogger;
import es.prilevel.tv.sync.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public class VideoManager {

    private MainActivity mActivity;

    private SecondaryDisplay mPresentation;
    /**
     * Holds -1 while no presentation is on screen. It is set only after show() succeeds, and the
     * router callback compares it with the route's current display id.
     */
    private int mPresentationDisplayId = -1;
    private MediaRouter mMediaRouter;
    private MediaRouter.SimpleCallback mMediaRouterCallback;

    private ILogger logger;

    public static final int SURFACE_BEST_FIT = 0;
    public static final int SURFACE_FIT_SCREEN = 1;
    public static final int SURFACE_FILL = 2;
    public static final int SURFACE_16_9 = 3;
    public static final int SURFACE_4_3 = 4;
    public static final int SURFACE_ORIGINAL = 5;

    /**
     * These static fields are shared by every instance. onBeforePlayVideo and
     * AttachSubtitleSurfaceView fill them, and release sets the two named here back to null.
     */
    static SubtitleView mSubtitleView;
    static SurfaceHolder mSubtitleSurfaceHolder;
    static SurfaceHolder mSurfaceHolder;

    private boolean mIsSurfaceCreated;
    private AspectRatioFrameLayout mCurrentFrameLayout;//should always correspond to the current surfaceHolder
    private SurfaceView mCurrentSurfaceView;
    private SurfaceHolder mCurrentSurfaceHolder;

    /**
     * Name of the asset that copyAssets copies into the app's files directory, keeping the same
     * file name.
     */
    public static String SubtitleFontFileName = "GoNotoKurrent.ttf";

    // VIDEO Aspect Ratio Broadcast event
    private BroadcastReceiver videoListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("videoAspectChanged".equalsIgnoreCase(intent.getAction())) {
                mActivity.runOnUiThread(()-> {
                    // Events that arrive before onBeforePlayVideo has set a frame layout are
                    // dropped; they are not saved for later.
                    if (mCurrentFrameLayout != null) {
                        float ratio = intent.getFloatExtra("aspectRatio", 16.0f / 9);
                        // A missing extra, zero, a negative value, NaN or infinity all become
                        // 16/9. For example, 0.0 is replaced by about 1.778, while 2.35 is kept as
                        // it is.
                        ratio = ratio <= 0 || Float.valueOf(ratio).isNaN() || Float.valueOf(ratio).isInfinite() ? 16.0f / 9 : ratio;
                        mCurrentFrameLayout.setAspectRatio(ratio);
                    }
                });
            }
        }
    };


    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logger.Info("VideoManager.surfaceChanged");
            // The holder is saved so that onAppResume, onVideoDestroy and release act on the
            // surface that changed most recently.
            mCurrentSurfaceHolder = holder;
            try {
                // Only the format and the new pixel size go to the service; any failure while
                // sending is logged and not rethrown.
                Intent i = new Intent(mActivity, MediaService.class);
                i.setAction("com.example.android.uamp.ACTION_CMD");
                i.putExtra("CMD_NAME", "HANDLE_SURFACE_CHANGED");
                i.putExtra("format", format);
                i.putExtra("width", width);
                i.putExtra("height", height);
                mActivity.tryStartService(i);
            } catch (Exception e) {
                logger.ErrorException("Error in surfaceChanged", e);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logger.Info("VideoManager.surfaceCreated");
            mCurrentSurfaceHolder = holder;
            // The surface is attached before the flag is set and before video output is enabled,
            // so the service already has a surface when it turns video on. checkHasVideo is false
            // here.
            attachSurface(holder.getSurface());
            mIsSurfaceCreated = true;
            enableVideoOutput(false);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logger.Info("VideoManager.surfaceDestroyed");
            detachSurface();
        }
    };

    private final DisplayModeListener displayModeListener;

    private final DisplayHelper displayHelper;

    public final static String BRIGHTNESS_CHANGED = "VideoManager.BRIGHTNESS_CHANGED";
    public final static String BRIGHTNESS_VALUE_KEY = "VideoManager.BRIGHTNESS_VALUE_KEY";


    public VideoManager(MainActivity activity, ILogger logger) {
        mActivity = activity;
        this.logger = logger;
        // The helper must exist before the mode listener is registered on it in the next lines.
        displayHelper = new DisplayHelper(getApplicationContext(), logger);
        this.displayModeListener = new DisplayModeListener();
        displayHelper.registerModeChangeListener(displayModeListener);
        initMediaRouter();
        // Runs synchronously inside the constructor, so the font file is copied before any
        // playback can start.
        copyAssets();
        // Video Aspect Ratio
        LocalBroadcastManager.getInstance(activity).registerReceiver(videoListener,
                new IntentFilter("videoAspectChanged"));
    }


    /**
     * Each call adds a new SubtitleView to the outer frame and a new SurfaceView to the video
     * frame. Only the newest holder is kept in mSubtitleSurfaceHolder, and the returned view
     * becomes mSubtitleView.
     */
    private static SubtitleView AttachSubtitleSurfaceView(Context context, FrameLayout videoSurfaceFrame, FrameLayout outerVideoFrame) {

        SubtitleView subtitleView = new SubtitleView(outerVideoFrame.getContext());
        // The raised Z keeps the subtitle view drawn above the sibling video frame inside the
        // outer frame.
        subtitleView.setZ(100);
        outerVideoFrame.addView(subtitleView);
        // Make sure ExoPlayer will have a Surface on which to render subtitles.
        SurfaceView surfaceView = new SurfaceView(context);
        // A media-overlay surface with RGBA_8888 can be transparent and is layered above the
        // regular video surface but below the window.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
        videoSurfaceFrame.addView(surfaceView);
        mSubtitleSurfaceHolder = surfaceView.getHolder();

        return subtitleView;
    }


    /**
     * The surface is stored before the command is sent, so getSurfaceToAttach returns it even if
     * sending fails. The failure is logged under the configuration-change message.
     */
    private void attachSurface(Surface surface) {
        surfaceToAttach = surface;
        // attach android surface to MediaPlayer
        try {
            Intent i = new Intent(mActivity, MediaService.class);
            i.setAction("com.example.android.uamp.ACTION_CMD");
            i.putExtra("CMD_NAME", "ATTACH_SURFACE");
            // Surface is Parcelable, which lets it travel as an intent extra to the service.
            i.putExtra("surface", surface);
            mActivity.tryStartService(i);
        } catch (Exception e) {
            logger.ErrorException("Error in onConfigurationChanged", e);
        }


    }

    private Surface surfaceToAttach;

    /**
     * Returns the last surface given to attachSurface; detachSurface and release do not clear it.
     */
    public Surface getSurfaceToAttach() {
        return surfaceToAttach;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Failures are logged per file and never thrown, so the constructor always finishes even when
     * a font cannot be copied.
     */
    private void copyAssets() {

        String fontList[] = {SubtitleFontFileName};

        AssetManager assetManager = getApplicationContext().getAssets();
        InputStream in = null;
        OutputStream out = null;

        for (String filename : fontList) {
            try {
                in = assetManager.open(filename, AssetManager.ACCESS_STREAMING);
                String filesDirectory = getApplicationContext().getFilesDir().getPath();
                File outFile = new File(filesDirectory, filename);
                // Skip the copy when the file already has the asset's size
                if (outFile.length() == in.available())
                    continue;

                // The output stream is opened only when the sizes differ, and it overwrites any
                // file already there.
                out = new FileOutputStream(outFile);
                copy(in, out);
                logger.Info("Copied asset file %s", filename);
            } catch (IOException e) {
                logger.ErrorException("Failed to copy asset file %s", e, filename);
            } finally {
                // The finally block also runs after the continue above, so the asset stream is
                // closed even when the copy is skipped.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void createPresentation() {
        // Returning early when a presentation exists keeps repeated onBeforePlayVideo calls from
        // stacking dialogs on the same display.
        if (mMediaRouter == null) return;
        if (mPresentation != null) return;
        MediaRouter.RouteInfo route = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        Display presentationDisplay = route != null ? route.getPresentationDisplay() : null;
        if (presentationDisplay != null) {
            try {
                // getType is called through reflection. If that call fails, the stack trace is
                // printed and the code falls through to show the presentation on the route's
                // display.
                int displayType = (Integer) Class.forName(Display.class.getCanonicalName()).getMethod("getType").invoke(presentationDisplay);
                logger.Info("Secondary display type %s found", displayType);
                // Types 1 and 5, which the log messages name as built-in and virtual, keep video
                // on the primary screen, and no presentation is created.
                if (displayType == 1) {
                    logger.Info("Secondary display is TYPE_BUILT_IN. Displaying on primary screen.");
                    return;
                } else if (displayType == 2) {
                    // For type 2, the first desktop-category display replaces the route's display
                    // only when checkDeXEnabled passes and such a display exists.
                    Display dexDisplay = getDexDisplay();
                    if (dexDisplay != null) {
                        logger.Info("Secondary display is Samsung Dex display.");
                        presentationDisplay = dexDisplay;
                    }
                } else if (displayType == 5) {
                    logger.Info("Secondary display is TYPE_VIRTUAL. Displaying on primary screen.");
                    return;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            logger.Info("Showing presentation on display: " + presentationDisplay);
            mPresentation = new SecondaryDisplay(getApplicationContext(), presentationDisplay, logger);
            mPresentation.setOnDismissListener(mOnDismissListener);
            try {
                mPresentation.show();
                // The id is recorded only after show() succeeds, so the router callback never
                // compares against a display that failed to show.
                mPresentationDisplayId = presentationDisplay.getDisplayId();
            } catch (WindowManager.InvalidDisplayException ex) {
                logger.Warn("Couldn't show presentation!  Display was removed in the meantime.", ex);
                // Clearing the field lets a later call try again and makes onBeforePlayVideo fall
                // back to the activity's own views.
                mPresentation = null;
            }
        } else {
            logger.Info("No secondary display detected");
        }
    }

    /**
     * Returns the activity itself, not the application context. Asset access, system services and
     * the presentation's context all come from the activity.
     */
    private Context getApplicationContext() {
        return mActivity;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void detachSurface() {
        // Only IllegalStateException is caught here; any other exception from sending the command
        // reaches the surface callback.
        try {
            Intent i = new Intent(mActivity, MediaService.class);
            i.setAction("com.example.android.uamp.ACTION_CMD");
            i.putExtra("CMD_NAME", "DETACH_SURFACE");
            mActivity.tryStartService(i);

        } catch (IllegalStateException ex) {
            logger.ErrorException("Error in detachSurface", ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void enableVideoOutput(boolean checkHasVideo) {
        logger.Info("VideoManager.enableVideoOutput");
        try {
            Intent i = new Intent(mActivity, MediaService.class);
            i.setAction("com.example.android.uamp.ACTION_CMD");
            i.putExtra("CMD_NAME", "SET_VIDEO_ENABLED");
            i.putExtra("checkHasVideo", checkHasVideo);
            i.putExtra("enabled", true);
            mActivity.tryStartService(i);

        } catch (Exception ex) {
            logger.ErrorException("Error in onConfigurationChanged", ex);
        }
    }


    private final DialogInterface.OnDismissListener mOnDismissListener =
            new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The identity check stops the dismissal of an older dialog from clearing a
                    // newer presentation.
                    if (dialog == mPresentation) {
                        logger.Info("Presentation was dismissed.");
                        mPresentation = null;
                    }
                }
            };

    /**
     * Returns the first display in the desktop category, or null when the desktop check fails,
     * there is no such display, or any exception is thrown.
     */
    private Display getDexDisplay() {
        if (!checkDeXEnabled())
            return null;
        try {
            DisplayManager dm = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays("com.samsung.android.hardware.display.category.DESKTOP");
            if (displays != null && displays.length > 0)
                return displays[0];
        } catch (Exception ex) {
            // NOOP
        }
        return null;
    }

    private void initMediaRouter() {
        // Get the media router service.

        mMediaRouter = (MediaRouter) getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);

        mMediaRouterCallback = new MediaRouter.SimpleCallback() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            @Override
            public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo info) {
                logger.Debug("onRoutePresentationDisplayChanged: info=" + info);
                Display presentationDisplay = info.getPresentationDisplay();
                // A route without a presentation display maps to -1. With a presentation on
                // display 3 that then loses its display, -1 differs from 3 and the presentation is
                // removed. When nothing is shown, both values are -1 and nothing changes.
                int displayId = presentationDisplay != null ? presentationDisplay.getDisplayId() : -1;
                if (displayId != mPresentationDisplayId) {
                    // The presentation is only removed here; a new one is created on the next
                    // onBeforePlayVideo call.
                    removePresentation();
                }
            }
        };
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
        logger.Debug("MediaRouter information : " + mMediaRouter.toString());
    }

    /**
     * Picks the target views (the presentation's when one can be shown, otherwise those passed
     * in), adds a subtitle layer, registers the surface callback and attaches the surface if it is
     * already valid. It then sets brightness and the FIT resize mode. Mode switching runs before
     * createPresentation, so it targets a presentation window only if one is left from an earlier
     * call.
     */
    public void onBeforePlayVideo(SurfaceView surfaceView, AspectRatioFrameLayout surfaceFrame, FrameLayout outerFrame, MediaSourceInfo mediaSource, int newBrightness) {
        logger.Info("VideoManager.onBeforePlayVideo");

        AppSettings appSettings = new AppSettings(getApplicationContext());
        displayHelper.getDisplayModes();

        boolean refreshRateSwitchingEnabled = appSettings.getRefreshRateSwitchingEnabled();
        boolean resolutionSwitchingEnabled = appSettings.getResolutionSwitchingEnabled();

        if ((refreshRateSwitchingEnabled || resolutionSwitchingEnabled) && displayHelper.supportsDisplayModeSwitching()) {
            MediaStream videoStream = mediaSource.getVideoStream();

            Window window = mPresentation == null ? mActivity.getWindow() : mPresentation.getWindow();

            if (videoStream != null) {
                // Both flags give Both and only the rate flag gives Rate. Reaching this line with
                // only resolution switching on gives Resolution; with neither flag on, the whole
                // block is skipped.
                DisplayHelper.SwitchMode mode = refreshRateSwitchingEnabled ? resolutionSwitchingEnabled ? DisplayHelper.SwitchMode.Both : DisplayHelper.SwitchMode.Rate : DisplayHelper.SwitchMode.Resolution;
                displayHelper.setBestRefreshRate(window, videoStream, mode);
            }
        }

        // The passed view is added to its frame even if a presentation then takes over, so the
        // primary screen still holds a parented surface.
        if (surfaceView.getParent() == null) {
            surfaceFrame.addView(surfaceView);
        }

        createPresentation();

        if (mPresentation != null) {
            surfaceView = mPresentation.mSurfaceView;
            surfaceFrame = mPresentation.mSurfaceFrame;
            outerFrame = mPresentation.mOuterVideoFrame;
        }

        // The subtitle layer is always added to the frames actually in use, so it sits on the same
        // display as the video.
        mSubtitleView = AttachSubtitleSurfaceView(getApplicationContext(), surfaceFrame, outerFrame);
        mSurfaceHolder = surfaceView.getHolder();
        mCurrentSurfaceHolder = mSurfaceHolder;
        mCurrentSurfaceView = surfaceView;
        mCurrentFrameLayout = surfaceFrame;
        mSurfaceHolder.addCallback(mSurfaceCallback);
        // If the surface already exists, it is attached now, because surfaceCreated will not fire
        // for it again. Otherwise the callback registered above attaches it later.
        if (mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid()) {
            attachSurface(mSurfaceHolder.getSurface());
        }
        // mIsSurfaceCreated stays true after any earlier surfaceCreated, so a later playback
        // enables output right away.
        if (mIsSurfaceCreated) {
            enableVideoOutput(false);
        }
        surfaceView.setKeepScreenOn(true);
        // The sentinel value means the window's brightness should follow the system setting again.
        if (newBrightness == DefaultScreenBrightnessObserver.BRIGHTNESS_VALUE_INVALID) {
            setAutoBrightness();
        } else {
            setBrightness(newBrightness);
        }

        setResizeMode("auto");
    }

    private void sendBrightnessChangedNotification() {
        // The broadcast carries the window's current value after the change: a 0 to 1 fraction, or
        // BRIGHTNESS_OVERRIDE_NONE.
        Intent localIntent = new Intent(BRIGHTNESS_CHANGED).
                putExtra(BRIGHTNESS_VALUE_KEY, mActivity.getWindow().getAttributes().screenBrightness);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
    }

    private void setAutoBrightness() {
        logger.Info("VideoManager.setAutoBrightness");
        setBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        return;
    }

    /**
     * Takes a percentage from 0 to 100; BRIGHTNESS_OVERRIDE_NONE is passed through unchanged. For
     * example, 75 becomes 0.75. Only the activity's window is changed, even while a presentation
     * is showing.
     */
    public void setBrightness(float value) {
        Window window = mActivity.getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        // Sets the brightness of the screen. You can set a value from 0 to 1,
        // where 0 is the dimmest possible and 1 is the brightest possible.
        layout.screenBrightness = value != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE ? value / 100 : value;
        // Window attributes must be applied on the UI thread. The notification is sent afterwards
        // so that it reports the new value.
        mActivity.runOnUiThread(() -> {
            window.setAttributes(layout);
            sendBrightnessChangedNotification();
        });
    }


    public void onAppPause(boolean continuePlayback) {
        try {
            Intent i = new Intent(mActivity, MediaService.class);
            i.setAction("com.example.android.uamp.ACTION_CMD");
            i.putExtra("CMD_NAME", "HANDLE_APP_PAUSE");
            i.putExtra("continuePlayback", continuePlayback);
            mActivity.tryStartService(i);
        } catch (Exception e) {
            logger.ErrorException("Error in VideoManager.onAppPause", e);
        }
    }

    public void onAppResume() {
        // Output is re-enabled only while the current holder still has a valid surface.
        // checkHasVideo=true lets the service decide whether the media actually has video.
        if (mCurrentSurfaceHolder != null && mCurrentSurfaceHolder.getSurface().isValid()) {
            logger.Info("Valid non-null surface received in onResume");
            enableVideoOutput(true);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            Intent i = new Intent(mActivity, MediaService.class);
            i.setAction("com.example.android.uamp.ACTION_CMD");
            i.putExtra("CMD_NAME", "HANDLE_CONFIGURATION_CHANGED");
            mActivity.tryStartService(i);
        } catch (Exception e) {
            logger.ErrorException("Error in onConfigurationChanged", e);
        }
    }


    public SecondaryDisplay getPresentation() {
        return mPresentation;
    }


    /**
     * Undoes the per-playback settings from onBeforePlayVideo: brightness, keep-screen-on, the
     * surface callback and the preferred display mode. The holder, the frame layout and any
     * presentation are left in place.
     */
    public void onVideoDestroy() {
        logger.Info("VideoManager.onVideoDestroy");
        setAutoBrightness();
        if (mCurrentSurfaceView != null) {
            mCurrentSurfaceView.setKeepScreenOn(false);
        }
        if (mCurrentSurfaceHolder != null) {
            mCurrentSurfaceHolder.removeCallback(mSurfaceCallback);
        }

        AppSettings appSettings = new AppSettings(getApplicationContext());

        boolean refreshRateSwitchingEnabled = appSettings.getRefreshRateSwitchingEnabled();
        boolean resolutionSwitchingEnabled = appSettings.getResolutionSwitchingEnabled();

        // Uses the same settings check as onBeforePlayVideo, so the display mode is reset only
        // when it could have been switched.
        if ((refreshRateSwitchingEnabled || resolutionSwitchingEnabled) && displayHelper.supportsDisplayModeSwitching()) {
            Window window = mPresentation == null ? mActivity.getWindow() : mPresentation.getWindow();
            displayHelper.resetPreferredDisplayMode(window);
        }
        // After this, setKeepScreenOn does nothing until the next onBeforePlayVideo.
        mCurrentSurfaceView = null;
    }


    /**
     * Releases the current surface and unregisters the receiver, the display mode listener and the
     * router callback that the constructor registered. The instance should not be used for
     * playback afterwards.
     */
    public void release() {
        if (mCurrentSurfaceHolder != null && mCurrentSurfaceHolder.getSurface() != null) {
            mCurrentSurfaceHolder.getSurface().release();
            mCurrentSurfaceHolder = null;
        }
        mSurfaceHolder=null;
        mSubtitleView=null;
        // The listeners the constructor added end with it, so none reaches a finished activity.
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(videoListener);
        displayHelper.unregisterDisplayModeChangeListener(displayModeListener);
        mMediaRouter.removeCallback(mMediaRouterCallback);
    }

    public void setKeepScreenOn(boolean keepOn) {
        if (mCurrentSurfaceView == null) return;
        mCurrentSurfaceView.setKeepScreenOn(keepOn);
    }

    /**
     * Dismissing first fires mOnDismissListener; the fields are then reset here anyway, so the
     * next createPresentation starts from a clean state.
     */
    private void removePresentation() {
        if (mMediaRouter == null) return;
        logger.Info("Dismissing presentation because the current route no longer has a presentation display.");
        if (mPresentation != null) {
            mPresentation.dismiss();
        }
        mPresentation = null;
        mPresentationDisplayId = -1;
    }


    /**
     * Compares the configuration's desktop-mode constant with the instance's desktop-mode field,
     * both read through reflection. If the fields are missing or cannot be read, the result is
     * false.
     */
    boolean checkDeXEnabled() {

        boolean isDex = false;
        try {
            Configuration config = mActivity.getResources().getConfiguration();
            Class configClass = config.getClass();
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(
                    configClass) == configClass.getField(
                    "semDesktopModeEnabled").getInt(config)) {
                isDex = true;
            }
        } catch (NoSuchFieldException e) {
            isDex = false;
        } catch (IllegalArgumentException e) {
            isDex = false;
        } catch (IllegalAccessException e) {
            isDex = false;
        }
        return isDex;
    }

    @SuppressWarnings("unused")
    void setResizeMode(String aspectRatio) {
        // Needs mCurrentFrameLayout to have been set by onBeforePlayVideo. Unknown strings reach
        // the default case and leave the current mode as it is.
        mActivity.runOnUiThread(() -> {
            switch (aspectRatio) {
                case "auto":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    break;
                case "fill":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    break;
                case "cover":
                    mCurrentFrameLayout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                    break;
                default:
                    break;

            }
        });
    }

    /**
     * Only tells the service that the mode changed; the mode's details are not sent.
     */
    private final class DisplayModeListener implements UhdHelperListener {
        @Override
        public void onModeChanged(es.prilevel.tv.media.Display.Display.Mode mode) {
            try {
                logger.Info("VideoManager.onModeChanged");
                Intent i = new Intent(mActivity, MediaService.class);
                i.setAction("com.example.android.uamp.ACTION_CMD");
                i.putExtra("CMD_NAME", "HANDLE_DISPLAY_MODE_CHANGED");
                mActivity.tryStartService(i);
            } catch (Exception e) {
                logger.ErrorException("Error in onModeChanged", e);
            }
        }
    }

    /**
     * A dialog on an external display that builds its own video views. The public fields stay null
     * until onCreate runs, which happens during show().
     */
    public static final class SecondaryDisplay extends Presentation {
        public static final String TAG = "VLC/SecondaryDisplay";

        public SurfaceView mSurfaceView;
        public AspectRatioFrameLayout mSurfaceFrame;
        public FrameLayout mOuterVideoFrame;
        private final ILogger logger;

        public SecondaryDisplay(Context context, Display display, ILogger logger) {
            super(context, display);
            this.logger = logger;
            // In this class the context is always the activity, so the presentation is tied to
            // that activity as its owner.
            if (context instanceof AppCompatActivity) {
                setOwnerActivity((AppCompatActivity) context);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            RelativeLayout relativeLayout = new RelativeLayout(getContext());
            relativeLayout.setBackgroundColor(Color.BLACK);
            // The black background fills any area the aspect-ratio frame leaves uncovered.
            setContentView(relativeLayout);

            FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            FrameLayout outerVideoFrame = new FrameLayout(getContext());
            relativeLayout.addView(outerVideoFrame, fullScreenParams);

            mSurfaceView = new SurfaceView(getContext());

            mSurfaceFrame = new AspectRatioFrameLayout((getContext()));
            mSurfaceFrame.setBackgroundColor(Color.BLACK);
            mSurfaceFrame.addView(mSurfaceView);

            FrameLayout.LayoutParams centeredParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // A centred, wrap-content frame lets AspectRatioFrameLayout shrink to the video's
            // ratio inside the full-screen outer frame.
            centeredParams.gravity = Gravity.CENTER;
            outerVideoFrame.addView(mSurfaceFrame, centeredParams);

            // The outer frame is exposed so onBeforePlayVideo can place the subtitle view above
            // the video frame.
            mOuterVideoFrame = outerVideoFrame;
            logger.Info("Secondary display created");
        }
    }
}
