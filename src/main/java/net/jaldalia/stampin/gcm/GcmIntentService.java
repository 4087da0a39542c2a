/*
 * IntentService that turns GCM data messages into one status notification. It saves the payload's
 * status, item, flag and album ids in default preferences. It then picks the message text from the
 * status and flg strings, with flg choosing among variants within each status. A tap on the
 * notification opens MainActivity. Whatever the message type, it ends by releasing the wake lock
 * that GcmBroadcastReceiver took.
 */
package net.jaldalia.stampin.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.ui.MainActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for
 * this service while the service does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
	
    /**
     * Every notification is posted under this one id, so each new message replaces the previous
     * one.
     */
    public static final int NOTIFICATION_ID = 1;
    
    /**
     * Preference keys under which saveIntentInfo stores the latest payload values.
     */
    public static final String GCM_STATUS_KEY = "GCMSTATUSKEY";
    public static final String GCM_ITEMID_KEY = "GCMITEMIDKEY";
    public static final String GCM_FLG_KEY = "GCMFLGKEY";
    public static final String GCM_ALBUM_ID = "GCMALBUMIDKEY";
    
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras skip all handling, but the wake lock is still released below.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular GCM messages are handled.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors are ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted-message notices are ignored.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Bundle extras) {
        // Looked up on each message and not cached between messages.
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        //サーバーから渡ってくるstatusなどの情報を保存する
        saveIntentInfo(extras);
        
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task instead
        // of stacking a new copy.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        
        
        // Default text. It is kept when status is missing or unknown, or when status is "4" and
        // flg is outside 1–8.
        String gcm_message = getResources().getString(R.string.gcm_message1);
        // Missing status or vibrate_flg becomes "", and a missing user_name becomes "someone".
        // Boolean.valueOf is true only for "true" in any letter case.
        String status = extras.getString("status") == null ? "" : extras.getString("status");
        String user_name = extras.getString("user_name") == null ? "someone" : extras.getString("user_name");
        String vibrate_flg_str = extras.getString("vibrate_flg") == null ? "" : extras.getString("vibrate_flg");
        boolean vibrate_flg = Boolean.valueOf(vibrate_flg_str);
        // A missing flg counts as 0. A non-numeric flg makes Integer.valueOf throw
        // NumberFormatException out of this method, which saveIntentInfo's own catch does not
        // prevent.
        int flg = extras.getString("flg") == null ? 0 : Integer.valueOf(extras.getString("flg"));
        
        // Example: status "3" with flg 2 selects gcm_48h_message. Status "1" with flg 5 falls to
        // gcm_message1.
        if(status.equals("1")){
        	if(flg == 1){
        		gcm_message = getResources().getString(R.string.gcm_30m_message);
        	}else if(flg == 2){
        		gcm_message = getResources().getString(R.string.gcm_96h_message);
        	}else{
        		gcm_message = getResources().getString(R.string.gcm_message1);
        	}
        }else if(status.equals("2")){
        	if(flg == 1){
        		gcm_message = getResources().getString(R.string.gcm_message1);
        	}else{
        		gcm_message = getResources().getString(R.string.gcm_message2);
        	}
        }else if(status.equals("3")){
        	if(flg == 1){
        		gcm_message = getResources().getString(R.string.gcm_24h_message);
        	}else if(flg == 2){
        		gcm_message = getResources().getString(R.string.gcm_48h_message);
        	}else if(flg == 3){
        		gcm_message = getResources().getString(R.string.gcm_72h_message);
        	}else{
        		gcm_message = getResources().getString(R.string.gcm_message3);
        	}
        }else if(status.equals("4")){
        	if(flg == 1){
        		gcm_message = getResources().getString(R.string.gcm_120h_message);
        	}else if(flg == 2){
        		gcm_message = getResources().getString(R.string.gcm_144h_message);
        	}else if(flg == 3){
        		gcm_message = getResources().getString(R.string.gcm_168h_message);
        	}else if(flg == 4){
        		gcm_message = getResources().getString(R.string.gcm_192h_message);
        	}else if(flg == 5){
        		gcm_message = getResources().getString(R.string.gcm_216h_message);
        	}else if(flg == 6){
        		gcm_message = getResources().getString(R.string.gcm_240h_message);
        	}else if(flg == 7){
        		gcm_message = getResources().getString(R.string.gcm_288h_message);
        	}else if(flg == 8){
        		gcm_message = getResources().getString(R.string.gcm_312h_message);
        	}
        }else if(status.equals("5")){
        	// Status "5" puts the sender name first. With no user_name and flg 0 the text becomes
        	// "someone " plus gcm_message5.
        	gcm_message = user_name + " ";
        	if(flg == 0){
        		gcm_message += getResources().getString(R.string.gcm_message5);
        	}else{
        		gcm_message += getResources().getString(R.string.gcm_message6);
        	}
        }
        
        // Request code 0 and flags 0 mean a later call with an equal intent gets back the same
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        
        // A SecurityException while building or posting is swallowed, so the method returns
        // normally and onHandleIntent still releases the wake lock.
        try{        
	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(this)
	                .setSmallIcon(R.drawable.ic_launcher)
	                .setContentTitle("Stamp Gallery")
	                .setContentText(gcm_message);
	
	                mBuilder.setContentIntent(contentIntent);
	                Notification notification = mBuilder.build();
	                // AUTO_CANCEL removes the notification when the user taps it.
	                notification.flags |= Notification.FLAG_AUTO_CANCEL;
	                
	                if(vibrate_flg){
	                	// Vibration is added to the defaults only when the payload's vibrate_flg
	                	// was "true".
	                	notification.defaults |= Notification.DEFAULT_VIBRATE;
	                }
	
	                mNotificationManager.notify(NOTIFICATION_ID, notification);
        }catch(SecurityException e){
        	// 通知に失敗しても無視する
        }
    }
    
    /**
     * Parses status, item_id, flg and album_id in that order and stops at the first failure.
     * Fields parsed before the failure are kept and the rest keep their defaults. Example: status
     * "2" with item_id "abc" stores status 2, item 81899, flg 0, album 0. A missing field is null,
     * and parseInt also throws NumberFormatException for null.
     */
    private void saveIntentInfo(Bundle extra){
    	SharedPreferences pref =
    			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	SharedPreferences.Editor editor = pref.edit();
    	int status = 3;
    	int item_id = 81899;
    	int flg=0;
    	int album_id = 0;
    	try {
    		status = Integer.parseInt(extra.getString("status"));
    		item_id = Integer.parseInt(extra.getString("item_id"));
    		flg = Integer.parseInt(extra.getString("flg"));
    		album_id = Integer.parseInt(extra.getString("album_id"));
    	} catch (NumberFormatException e) {
    		Log.e("test",e.toString());
    	}
    	editor.putInt(GCM_STATUS_KEY, status);
    	editor.putInt(GCM_ITEMID_KEY, item_id);
    	editor.putInt(GCM_FLG_KEY, flg);
    	editor.putInt(GCM_ALBUM_ID, album_id);
    	// commit writes synchronously, so the values are stored before the notification that leads
    	// to MainActivity is posted.
    	editor.commit();
    }
    
}
