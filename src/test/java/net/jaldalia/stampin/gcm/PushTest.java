/*
 * Tests the push path in two halves. push broadcasts a c2dm RECEIVE intent and captures the
 * service start that GcmBroadcastReceiver makes. run then drives GcmIntentService by hand on that
 * intent and collects the notification it posts. Each test begins with the backend data reset and
 * user 1 signed in. The SettingsActivity preference switch decides whether the receiver starts
 * anything.
 */
package net.jaldalia.stampin.gcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.ui.SettingsActivity;

/** A c2dm push through GcmBroadcastReceiver and GcmIntentService to the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager nm;

    @Before
    public void start() {
        // The cast relies on TestSupport.setUp returning the application context.
        app = (Application) TestSupport.setUp(1);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** Broadcasts a push with these extras; returns the service intent the receiver started, or null. */
    private Intent push(String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("net.jaldalia.stampin");
        // Extras come as name/value pairs; an odd count would throw at extras[k + 1].
        for (int k = 0; k < extras.length; k += 2) {
            i.putExtra(extras[k], extras[k + 1]);
        }
        app.sendBroadcast(i);
        // settle(0) idles the main looper at least once, which delivers the broadcast to the
        // receiver.
        TestSupport.settle(0);
        // Null when the receiver started no service, which switchedOffStartsNothing relies on.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service on the started intent until it stops itself; returns the notification posted, or null. */
    private Notification run(Intent started) {
        // Clears earlier notifications so that a null result means this run posted nothing.
        nm.cancelAll();
        // The receiver's start request is only recorded, so onCreate and onStartCommand are driven
        // here on the captured intent.
        GcmIntentService s = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        // The looper is idled until the service reports that it stopped itself, so its work has
        // finished before anything is read.
        TestSupport.waitFor(() -> shadowOf(s).isStoppedBySelf());
        // Fetches the notification by the fixed id the service posts under.
        return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    @Test
    public void pushLogsStartsServiceAndNotifies() {
        Intent started = push("status", "5", "flg", "0", "user_name", "Ren", "vibrate_flg", "true",
                "item_id", "14", "album_id", "2");
        // The receiver's log POST runs in the background, so the test waits until the backend has
        // recorded it.
        TestSupport.waitFor(() -> Backend.last("/log_data.json") != null);
        Map<String, String> log = Backend.last("/log_data.json");
        assertEquals("1", log.get("user_id"));
        assertEquals("Receive GCM", log.get("path"));
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        Notification n = run(started);
        assertEquals("Stamp Gallery", shadowOf(n).getContentTitle());
        // For status 5 the sender's user_name comes before the message.
        assertEquals("Ren " + app.getString(R.string.gcm_message5), shadowOf(n).getContentText());
        // vibrate_flg "true" adds the vibrate default.
        assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);
        // The service stores each numeric extra in preferences; the default of -1 shows whether a
        // value was written.
        assertEquals(5, prefs.getInt(GcmIntentService.GCM_STATUS_KEY, -1));
        assertEquals(0, prefs.getInt(GcmIntentService.GCM_FLG_KEY, -1));
        assertEquals(14, prefs.getInt(GcmIntentService.GCM_ITEMID_KEY, -1));
        assertEquals(2, prefs.getInt(GcmIntentService.GCM_ALBUM_ID, -1));
    }

    /** The text for each status and flag; only "true" vibrates. */
    @Test
    public void messageFollowsStatusAndFlag() {
        // Each row is a status, a flg and the expected string. flg 0 gives the status's own
        // message and listed flags give the timed messages. Unlisted pairs such as 2/1 or 4/9 fall
        // back to gcm_message1, and 5/1 gives gcm_message6.
        Object[][] table = {
            {"1", "1", R.string.gcm_30m_message}, {"1", "2", R.string.gcm_96h_message}, {"1", "0", R.string.gcm_message1},
            {"2", "1", R.string.gcm_message1}, {"2", "0", R.string.gcm_message2},
            {"3", "1", R.string.gcm_24h_message}, {"3", "2", R.string.gcm_48h_message},
            {"3", "3", R.string.gcm_72h_message}, {"3", "0", R.string.gcm_message3},
            {"4", "1", R.string.gcm_120h_message}, {"4", "2", R.string.gcm_144h_message},
            {"4", "3", R.string.gcm_168h_message}, {"4", "4", R.string.gcm_192h_message},
            {"4", "5", R.string.gcm_216h_message}, {"4", "6", R.string.gcm_240h_message},
            {"4", "7", R.string.gcm_288h_message}, {"4", "8", R.string.gcm_312h_message},
            {"4", "9", R.string.gcm_message1}, {"5", "1", R.string.gcm_message6},
        };
        for (Object[] row : table) {
            // Each row goes through both the receiver and the service with vibration off.
            Notification n = run(push("status", (String) row[0], "flg", (String) row[1], "vibrate_flg", "false",
                    "item_id", "3", "album_id", "0"));
            String text = app.getString((Integer) row[2]);
            String where = row[0] + "/" + row[1];
            // Without user_name, status 5 is expected to start with "someone"; the where label
            // names the failing row in the assertion message.
            assertEquals(where, row[0].equals("5") ? "someone " + text : text, shadowOf(n).getContentText());
            // Anything but "true", here "false", leaves vibration out.
            assertEquals(where, 0, n.defaults & Notification.DEFAULT_VIBRATE);
        }
    }

    @Test
    public void switchedOffStartsNothing() {
        // With the switch off the receiver starts no service, so push returns null.
        prefs.edit().putBoolean(SettingsActivity.GCM_ONOFF_KEY, false).commit();
        assertNull(push("status", "1", "flg", "0"));
    }

    @Test
    public void otherMessageTypePostsNothing() {
        // With message_type deleted_messages the service still runs and stops, but posts no
        // notification.
        assertNull(run(push("message_type", "deleted_messages", "status", "1", "flg", "0")));
    }
}
