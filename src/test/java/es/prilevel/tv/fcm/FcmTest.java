/*
 * Delivers push messages and a token refresh to the app's messaging services the way the SDK
 * would, then checks what reaches the web page, the activity, the sync settings and the work
 * queue. The push helper builds the message intent, and start creates the service and runs one
 * start command on it. Each test first starts the app through the rule, so a page exists to
 * receive script.
 */
package es.prilevel.tv.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import androidx.work.WorkManager;

import com.google.firebase.iid.FirebaseInstanceId;

import es.prilevel.tv.AndroidAppHost;
import es.prilevel.tv.AppRule;
import es.prilevel.tv.MainActivity;
import es.prilevel.tv.sync.AppSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {
    @Rule
    public AppRule app = new AppRule();

    /**
     * Delivers a push message to the service as the SDK would: the push intent with its data
     * and send time.
     */
    private static void push(long sentTime, String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.sent_time", sentTime);
        // The data arguments are read as key and value pairs, so an odd count makes the last key
        // fail with an index out of range.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        start(FcmFirebaseMessagingService.class, intent);
    }

    private static void start(Class<? extends Service> service, Intent intent) {
        // Creates the service and delivers a single start command, with flags 0 and start id 1, so
        // the intent is handled before the call returns.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    @Test
    public void messageReachesThePageEmptyOneDoesNothing() {
        app.start();
        String before = app.lastJs();

        // A message with no data must add no script, so the page's last script stays what it was.
        push(0);
        assertEquals(before, app.lastJs());

        // The JSON under msgJson is escaped into a string and sent to the page as the msg detail
        // of an fcmdata event.
        push(0, "msgJson", "{\"MessageType\":\"GeneralCommand\",\"Name\":\"DisplayMessage\"}");
        assertEquals("document.dispatchEvent(new CustomEvent(\"fcmdata\",{detail:{msg:\"{\\\"MessageType\\\":\\\"GeneralCommand\\\",\\\"Name\\\":\\\"DisplayMessage\\\"}\"}}));", app.lastJs());
    }

    @Test
    public void freshPlayMessageStartsTheActivityOldOneIsOnlyBroadcast() {
        MainActivity activity = app.start();
        android.app.Application application = RuntimeEnvironment.getApplication();

        // A Play message sent a minute ago is only passed to the page and starts no activity,
        // while one sent now starts MainActivity with the FcmData action.
        push(System.currentTimeMillis() - 60000, "MessageType", "Play", "ItemIds", "movie1");
        assertNull(shadowOf(application).getNextStartedActivity());
        assertTrue(app.lastJs().contains("movie1"));

        push(System.currentTimeMillis(), "MessageType", "Play", "ItemIds", "movie2");
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("FcmData", started.getAction());
        // The shadow only records the started intent, so it is handed to the running activity by
        // hand before the page can see movie2.
        app.controller.newIntent(started);
        assertTrue(app.lastJs().contains("movie2"));
        assertNotNull(activity);
    }

    @Test
    public void syncMessagesTurnSyncOnAndReadyItemsStartTheSync() throws Exception {
        app.start();
        AppSettings settings = new AppSettings(RuntimeEnvironment.getApplication());
        WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());

        // A created sync job turns sync on without queuing the unique one-time sync work.
        push(0, "MessageType", "SyncJobCreated");
        assertTrue(settings.getSyncActive());
        assertTrue(workManager.getWorkInfosForUniqueWork("EmbyAppSync-onetime").get().isEmpty());

        // Sync is turned off first, so the next assertion shows the ready message turning it on
        // again; this time the one-time work is queued.
        settings.setSyncActive(false);
        push(0, "MessageType", "SyncJobItemReady");
        assertTrue(settings.getSyncActive());
        assertFalse(workManager.getWorkInfosForUniqueWork("EmbyAppSync-onetime").get().isEmpty());
    }

    @Test
    public void refreshedTokenIsGivenToThePage() {
        app.start();
        AndroidAppHost host = app.bridge("AndroidAppHost");
        assertNull(host.getFcmToken());

        // Starting the token service passes the current token to the page's bridge, and it matches
        // what the instance-ID API reports.
        start(FcmFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"));

        assertNotNull(host.getFcmToken());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), host.getFcmToken());
    }
}
