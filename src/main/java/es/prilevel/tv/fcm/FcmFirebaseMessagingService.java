/*
 * Handles incoming Firebase Cloud Messaging data messages while the app runs. Each non-empty
 * payload becomes one JSON string. A recent "play" message brings MainActivity to the front, and
 * sync words can switch sync on or start it. Every such payload is then rebroadcast locally as an
 * "FcmData" intent. The broadcaster is set in onCreate, which must run before any message is
 * handled.
 */
package es.prilevel.tv.fcm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import es.prilevel.tv.MainActivity;
import es.prilevel.tv.apiinteraction.android.GsonJsonSerializer;
import es.prilevel.tv.logging.AppLogger;
import es.prilevel.tv.model.serialization.IJsonSerializer;
import es.prilevel.tv.sync.AndroidSync;
import es.prilevel.tv.sync.AppSettings;

import java.util.Date;
import java.util.Map;

// FCM: this will be called while the app is running and push message is available

public class FcmFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "FcmFirebaseMsgService";
	private LocalBroadcastManager broadcaster;
	private IJsonSerializer json = new GsonJsonSerializer();

	@Override
	public void onCreate()
	{
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from FCM.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{

		Map<String, String> data = remoteMessage.getData();
		if (data.size() > 0)
		{
			// A "msgJson" entry is passed through unchanged; otherwise the whole key/value map is
			// serialized, so receivers always get JSON text.
			String dataJson = data.containsKey("msgJson") ? data.get("msgJson") : json.SerializeToString(data);
			String dataJsonLc = dataJson.toLowerCase();

			AppLogger.getLogger(this).Info("FCM Message: %s", dataJson);

			String messageType = data.get("MessageType");
			if (messageType != null
					&& messageType.toLowerCase().contains("play"))
			{
				// Check if message was sent within last...
				Date currentDate = new Date();
				// Convert to milliseconds
				long diff = currentDate.getTime() - remoteMessage.getSentTime();
				// diff is now minus the send time, so a message sent 3000 ms ago launches the
				// activity while one sent 6000 ms ago is only broadcast.
				if (diff < 5000) // 5 seconds
				{
					Intent myIntent = new Intent(this, MainActivity.class);
					myIntent.setAction("FcmData");
					myIntent.putExtra("msg", dataJson);
					// Needed because the activity is started from a service, not from an activity.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(myIntent);
				}
			}

			Intent intent = new Intent("FcmData");
			intent.putExtra("msg", dataJson);

			// The checks below search the whole lowercased JSON, so the words match in any key or
			// value and in any letter case.
			if (dataJsonLc.contains("sync"))
			{
				// Enable sync
				AppSettings settings = new AppSettings(this);
				settings.setSyncActive(true);

				if (dataJsonLc.contains("syncjobitemready") ||
						dataJsonLc.contains("syncjobitemsready") ||
						dataJsonLc.contains("syncjobcancelled") ||
						dataJsonLc.contains("syncjobitemcancelled"))
				{
					// Start sync now
					AndroidSync syncService = new AndroidSync(null, this);
					syncService.startSync();
				}
			}

			// Sent for every non-empty message, after any sync start, whether or not an activity
			// was launched.
			broadcaster.sendBroadcast(intent);
		}
	}

}
