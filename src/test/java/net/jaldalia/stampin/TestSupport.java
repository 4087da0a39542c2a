package net.jaldalia.stampin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import net.jaldalia.stampin.ui.MainActivity;

/** The host's part for the tests: the backend stand-in, the device, the signed-up user, the main looper. */
public final class TestSupport {

    /** Fresh backend data, a device id as every device has, and userId stored as signed up (0: a first launch). */
    public static Context setUp(int userId) {
        Backend.start();
        Context context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID, so whatever the app derives from it is the same on each run.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        if (userId != 0) {
            // commit is synchronous, so the id is stored before the activity reads it.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("userid", userId).commit();
        }
        return context;
    }

    /** Launches the app as the launcher does; every other screen is reached after it. */
    public static MainActivity startApp() {
        // setup runs create, start, postCreate, resume and visible in that order.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds: network results come back through it. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, not of the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs what is already posted, such as AsyncTask results; it does not move the paused
            // clock forward.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives the background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for work whose absence is the point. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Even with 0 the looper is idled at least once, which PushTest relies on.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Pulls a pull-to-refresh view down and lets go, as a finger does. */
    public static void pull(View v) {
        // x stays at 50 while y goes from 10 to 300: a 290-pixel drag down, then release.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}};
        for (int[] m : moves) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 50, m[1], 0));
        }
    }

    private TestSupport() {
    }
}
