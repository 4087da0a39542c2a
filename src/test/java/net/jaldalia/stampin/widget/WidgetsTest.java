/*
 * Robolectric tests that feed custom widgets hand-made MotionEvents, then check the animation,
 * alpha and click count that follow. They also check the size and transparent corners of the round
 * bitmaps from UserImageView and RoadImageUtil, and the sample-size arithmetic of RoadImageUtil.
 * Each touch test builds its own Activity, so no state is shared between tests.
 */
package net.jaldalia.stampin.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.util.RoadImageUtil;

/** SoftImageButton's touch, and the round copies UserImageView and RoadImageUtil make. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void softButtonAnimatesAndClicks() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        SoftImageButton b = new SoftImageButton(a);
        a.setContentView(b);
        // A one-element array lets the lambda bump a counter it captures, because locals captured
        // by a lambda must be effectively final.
        int[] clicks = {0};
        b.setOnClickListener(v -> clicks[0]++);
        // Both durations are read from the same animation resources rather than hard-coded, and
        // the asserts below tell the press and click animations apart only by their duration.
        long press = AnimationUtils.loadAnimation(a, R.anim.button_press_anim).getDuration();
        long click = AnimationUtils.loadAnimation(a, R.anim.click_anim).getDuration();
        long t = SystemClock.uptimeMillis();
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(press, b.getAnimation().getDuration());
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(click, b.getAnimation().getDuration());
        // The count is checked only after TestSupport.settle(0), so a click that is posted, rather
        // than made during dispatch, is still counted.
        TestSupport.settle(0);
        assertEquals(1, clicks[0]);
    }

    /** TouchAlphaView dims while held and undims on release; TouchableImageView's listener runs. */
    @Test
    public void touchViewsDimAndClick() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TouchAlphaView v = new TouchAlphaView(a);
        a.setContentView(v);
        TestSupport.settle(0);
        long t = SystemClock.uptimeMillis();
        // The event is sent through the activity, not straight to v, so v receives it only if
        // (100, 200) falls inside its laid-out bounds.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // draw() runs before each alpha check, so the test still passes if the view applies its
        // alpha while drawing rather than in its touch handler.
        v.draw(new Canvas());
        // 100 / 255f is about 0.392, an alpha of 100 on the 0–255 scale, checked within 0.01.
        assertEquals(100 / 255f, v.getAlpha(), 0.01f);
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 200, 0));
        v.draw(new Canvas());
        assertEquals(1f, v.getAlpha(), 0f);

        TouchableImageView b = new TouchableImageView(a);
        a.setContentView(b);
        int[] clicks = {0};
        b.setOnClickListener(x -> clicks[0]++);
        TestSupport.settle(0);
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, 100, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 200, 0));
        TestSupport.settle(0);
        assertEquals(1, clicks[0]);
    }

    /**
     * The bitmap is filled with opaque red, so any transparent pixel in a result can only come
     * from the rounding.
     */
    private static Bitmap solid(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    /**
     * The checks are the size, a transparent pixel at (1, 1) near the top-left corner, and opaque
     * red at the centre. The last check is whether the top edge a quarter of the way across is
     * opaque. For a w×w circle the point (w/4, 0) lies about 0.56w from the centre, outside the
     * radius of 0.5w, so edgeKept is false. A rounded square whose corner radius is under w/4
     * keeps that point.
     */
    private static void assertShape(Bitmap b, int w, int h, boolean edgeKept) {
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
        assertEquals(0, Color.alpha(b.getPixel(1, 1)));
        assertEquals(Color.RED, b.getPixel(w / 2, h / 2));
        assertEquals(edgeKept, Color.alpha(b.getPixel(w / 4, 0)) == 255);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundCopies() {
        UserImageView v = new UserImageView(TestSupport.setUp(0));
        v.setImageBitmap(solid(40, 70));
        // A 40×70 source comes back as a 100×100 circle, so the view's copy does not keep the
        // source's size or aspect.
        assertShape(((BitmapDrawable) v.getDrawable()).getBitmap(), 100, 100, false);
        // Here a 200×150 source with size 60 gives a 60×60 circle.
        assertShape(RoadImageUtil.createRoundedBitmap(solid(200, 150), 60), 60, 60, false);
        // The source size 80×50 is kept. With radius 10, the pixel (20, 0) lies past the rounded
        // corner and stays opaque.
        assertShape(new RoadImageUtil().createRoundedSquareImage(solid(80, 50), 10), 80, 50, true);

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 1000;
        // With outWidth 1000 and a target of 300, the expected factor is 3, since 1000 / 300 is
        // about 3.3; it is not rounded to a power of two.
        assertEquals(3, RoadImageUtil.calcSampleSize(o, 300));
        // A target of 0 is expected to give 1 rather than fail on a division by zero.
        assertEquals(1, RoadImageUtil.calcSampleSize(o, 0));
    }
}
