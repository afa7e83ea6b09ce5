package es.prilevel.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import dalvik.system.CloseGuard;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import es.prilevel.tv.logging.AppLogger;

import net.gotev.uploadservice.UploadService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts the app the way Android does (Application, then MainActivity created, started and
 * resumed) and reads what the page is sent. It also plays the system's part in background work:
 * WorkManager (which on a device the manifest's startup provider initialises; Robolectric installs
 * no providers) and the services the app starts.
 */
public class AppRule extends ExternalResource {
    public static final String DEVICE_ID = "device1";

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Override
    protected void before() {
        AppLogger.Current = null;
        // The test WorkManager's database is never closed; the reports of that would bury the test
        // output.
        CloseGuard.setReporter((message, allocationSite) -> { });
        initWorkManager();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        // The device is on a working Wi-Fi network.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Workers run on the thread that meets their constraints (see WorkManagerTestInitHelper).
     */
    public static void initWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    public MainActivity start() {
        return start(null);
    }

    /**
     * Starts the app from the intent it is launched with (a shortcut, a home screen program).
     */
    public MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    public MainApp app() {
        return (MainApp) RuntimeEnvironment.getApplication();
    }

    public WebView webView() {
        return (WebView) activity.getWebView().getView();
    }

    /**
     * The page's bridge object, as the page reaches it by name.
     */
    @SuppressWarnings("unchecked")
    public <T> T bridge(String name) {
        return (T) shadowOf(webView()).getJavascriptInterface(name);
    }

    /**
     * Collects the ready JavaScript that background work broadcasts to the page, from now on.
     */
    public List<String> pageMessages() {
        List<String> messages = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("es.prilevel.tv.ACTION_SEND_MESSAGE"));
        return messages;
    }

    /**
     * Runs what is posted to the main thread and returns the last JavaScript the page got.
     */
    public String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    /**
     * The page's sign-in: the credentials JSON it hands the credential manager, for one server.
     */
    public void signIn(String serverId, String address, String userId, String token) {
        app().getConnectionManager().getCredentialManager().updateCredentials("{\"Servers\":[{\"Id\":\"" + serverId + "\",\"Name\":\"Test\",\"ManualAddress\":\""
                + address + "\",\"UserId\":\"" + userId + "\",\"AccessToken\":\"" + token + "\"}]}");
    }

    /**
     * Delivers the intents the app sent to its services, as the system would: to the instance
     * bound already (MainActivity binds MediaService), or else creating each service on its first
     * intent.
     */
    @SuppressWarnings("unchecked")
    public void runServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service bound = boundService(type);
                if (bound != null) {
                    bound.onStartCommand(intent, 0, ++startId);
                    continue;
                }
                ServiceController<? extends Service> service = services.get(type);
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    if (service != null) {
                        service.destroy();
                    }
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The service instance a binding made, or null.
     */
    public static <T extends Service> T boundService(Class<T> type) {
        Object record = boundServices().get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return record == null ? null : ReflectionHelpers.getField(record, "service");
    }

    @SuppressWarnings("unchecked")
    private static Map<ComponentName, Object> boundServices() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(shadowOf(ShadowInstrumentation.getInstrumentation()), "realBoundServices"), "records");
    }

    /**
     * Meets the constraints of the unfinished work under the unique name, as the device would,
     * which runs it.
     */
    public void runWork(String uniqueName) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app());
        for (WorkInfo info : WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName).get()) {
            if (!info.getState().isFinished()) {
                driver.setAllConstraintsMet(info.getId());
            }
        }
    }

    /**
     * Runs the call on a thread of its own, as the app's database may not be read on the main
     * thread.
     */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get();
        } finally {
            executor.shutdown();
        }
    }

    /**
     * Lets the main thread, the services and the background threads run until the condition
     * holds; fails after 30 seconds.
     */
    public void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Robolectric runs every test in one process: what the app and its libraries keep in static
     * fields is dropped, as a new process starts without it.
     */
    @Override
    protected void after() {
        // The page and its receivers end with the process; a player still stopping must not reach
        // the next test's activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The services still bound end with the process, as the activity that bound them does.
        for (Object record : boundServices().values()) {
            Service service = ReflectionHelpers.getField(record, "service");
            if (service != null) {
                service.onDestroy();
            }
        }
        DownloadService.clearDownloadManagerHelpers();
        UploadService.stopAllUploads();
        try {
            // Left open: work still running from the test may yet write to it.
            ReflectionHelpers.setStaticField(Class.forName("es.prilevel.tv.sync.data.database.AppDatabase"), "instance", null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        AppLogger.Current = null;
    }
}
