package es.prilevel.tv.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

// FCM: token is avaliable at the installation of the app

public class FcmFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	private static final String TAG = "FcmFirebaseIIDService";

	/**
	 * Called if InstanceID token is updated. This may occur if the security of the previous token had been compromised.
	 * Note that this is also called when the InstanceID token is initially generated so this is where you would retrieve
	 * the token.
	 */
	@Override
	public void onTokenRefresh()
	{
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(TAG, "Refreshed token: " + refreshedToken);
		sendRegistrationToServer(refreshedToken);
	}

	private void sendRegistrationToServer(String refreshedToken)
	{
		// The token is stored under "fcmtoken" in the "App" preferences file. Readers must use the
		// same file name and key. MODE_MULTI_PROCESS makes other processes reload the file when
		// they open it.
		SharedPreferences pref = getSharedPreferences("App", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("fcmtoken", refreshedToken);
		// commit() writes to disk synchronously, so the token is saved before onTokenRefresh
		// returns. A null token passed to putString removes the key.
		edit.commit();
	}

}
