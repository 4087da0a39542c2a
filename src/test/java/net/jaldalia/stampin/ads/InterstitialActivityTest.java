/*
 * Drives InterstitialActivity on Robolectric's paused main looper. Each step advances the looper
 * clock by a set duration, then reads the timer text and the retry button's visibility. The retry
 * tap is expected to toast that no ad loaded and to restart the countdown from three.
 */
package net.jaldalia.stampin.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {

    /** Three seconds count down, then retry shows; its tap says no ad loaded and counts down again. */
    @Test
    public void countdownThenRetry() {
        // Resets the backend data and signs in user 1 before the activity is built.
        TestSupport.setUp(1);
        Activity a = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
        TextView timer = a.findViewById(R.id.timer);
        View retry = a.findViewById(R.id.retry_button);
        // The clock stands still here; on a device a moment passes before the first tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("seconds remaining: 3", timer.getText().toString());
        assertEquals(View.INVISIBLE, retry.getVisibility());
        // At 1.6 seconds one tick has passed, so the text reads 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("seconds remaining: 2", timer.getText().toString());
        // At 3.6 seconds all three seconds are gone, so the timer reads done and retry becomes
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("done!", timer.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Within 100 ms the tap hides retry again and the timer is back at 3.
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Ad did not load", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, retry.getVisibility());
        assertEquals("seconds remaining: 3", timer.getText().toString());
    }
}
