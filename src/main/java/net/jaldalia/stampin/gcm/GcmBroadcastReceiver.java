/*
 * Broadcast receiver that handles incoming GCM intents. Each time one arrives, it posts the stored
 * user id and a fixed path label to a logging endpoint on a background task. If the GCM setting in
 * default preferences is on, it then passes the same intent to GcmIntentService under a wake lock.
 */
package net.jaldalia.stampin.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.jaldalia.stampin.util.HttpJsonUtil;

/**
 * このレシーバでGCMを受信する。
 * **/
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * Sent as the "path" field of every log post, so the server can tell these entries apart.
	 */
	private final String GCM_RECEIVE_PATH = "Receive GCM";
	
	@Override
	public void onReceive(Context context, Intent intent ) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Yields 0 when no user id has been stored. That 0 is still logged.
		int user_id = pref.getInt("userid", 0);
		sendLog(String.valueOf(user_id));
		
		// Missing setting counts as enabled, so notifications are on until the user turns them
		// off.
		boolean is_gcm_enabled = pref.getBoolean("GCM_ONOFF_KEY", true);
		if(is_gcm_enabled){
			// Points the received intent at GcmIntentService, so the service gets the original GCM
			// extras. startWakefulService keeps a wake lock until the service calls
			// completeWakefulIntent.
			ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
			setResultCode(Activity.RESULT_OK);
		}
	}
	
	private void sendLog(final String user_id){
		// Runs the network post off the main thread. The result is ignored, and a failed post does
		// not affect forwarding.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				HttpJsonUtil.Post("http://m.stamp-service.example/log_data.json",
						"user_id",user_id,
						"path",GCM_RECEIVE_PATH);
				return null;
			}
		}.execute();
		
	}

}
