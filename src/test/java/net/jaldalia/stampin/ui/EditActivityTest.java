/*
 * Drives EditActivity under Robolectric with native graphics so that filters really change pixels.
 * Each test first makes a real album pick through MainActivity: a generated 60x40 JPEG is fed back
 * as the picker result and tagged. It then builds the editor from the intent MainActivity started.
 * Tests click filter buttons, move the seek bar or post, and then check the shown bitmap, the
 * latest toast, the next started activity and the fields the test backend recorded. Some tests put
 * other extras into the shared start intent and rebuild e from it.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.util.HttpJsonUtil;

/** EditActivity, started by MainActivity after an album pick and the tags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditActivityTest {
    /**
     * The intent MainActivity launched for the editor; tests that need another picture or origin
     * change its extras and build a new editor from it.
     */
    private Intent start;
    private EditActivity e;

    @Before
    public void pickAndTag() throws Exception {
        // Red grows with x and green falls with y, while blue stays at 120. At (50, 10) the pixel
        // is rgb(200, 160, 120), so red minus blue is 80 before a filter and near 0 after
        // grayscale, which is why the tests sample that point.
        TestSupport.setUp(1);
        MainActivity main = TestSupport.startApp();
        File f = new File(main.getCacheDir(), "pick.jpg");
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) b.setPixel(x, y, Color.rgb(x * 4, 200 - y * 4, 120));
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Quality 95 keeps JPEG noise small enough for the 3 and 8 tolerances used in the
            // pixel checks.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // upload_from_album starts the picker, and receiveResult hands back the file's Uri as if
        // the user had chosen it.
        main.upload_from_album();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        // These two tags are what the post test later expects to find as "pink,summer" in the
        // request and as a JSON array on the item.
        main.returnTags(new String[] {"pink", "summer"});
        start = shadowOf(main).getNextStartedActivity();
        // 2 marks an album pick; cameraPicturesAreTurned relies on this value to expect no
        // rotation.
        assertEquals(2, start.getIntExtra("WHERE_FROM", -1));
        e = Robolectric.buildActivity(EditActivity.class, start).setup().get();
    }

    /**
     * Reads the preview from the gpuimage view; the cast only holds while that view shows a
     * BitmapDrawable.
     */
    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) e.findViewById(R.id.gpuimage)).getDrawable()).getBitmap();
    }

    /**
     * Compares only the red channel, on every fifth pixel in each direction (96 samples for
     * 60x40), allowing a difference of 8 for JPEG noise. b must be at least as large as a.
     */
    private static boolean same(Bitmap a, Bitmap b) {
        for (int x = 0; x < a.getWidth(); x += 5) {
            for (int y = 0; y < a.getHeight(); y += 5) {
                if (Math.abs(Color.red(a.getPixel(x, y)) - Color.red(b.getPixel(x, y))) > 8) return false;
            }
        }
        return true;
    }

    @Test
    public void filtersAndSeekBarChangeThePicture() {
        Bitmap original = shown();
        e.findViewById(R.id.filter_grayscale).performClick();
        Bitmap gray = shown();
        assertFalse(same(original, gray));
        // Grayscale equalises the channels, so the pixel that was rgb(200, 160, 120) must now have
        // red and blue within 3.
        int p = gray.getPixel(50, 10);
        assertEquals(Color.red(p), Color.blue(p), 3);
        e.findViewById(R.id.filter_sepia).performClick();
        assertFalse(same(gray, shown()));
        e.findViewById(R.id.filter_contrast).performClick();
        SeekBar bar = e.findViewById(R.id.seekBar);
        // SeekBar.setProgress does not deliver onStopTrackingTouch, so the test calls the listener
        // itself after each change of level.
        bar.setProgress(10);
        e.onStopTrackingTouch(bar);
        Bitmap low = shown();
        bar.setProgress(90);
        e.onStopTrackingTouch(bar);
        assertFalse(same(low, shown()));
    }

    @Test
    public void postUploadsFilteredPictureAndOpensItsPage() throws Exception {
        e.findViewById(R.id.filter_grayscale).performClick();
        e.findViewById(R.id.button_post).performClick();
        // The editor finishes as soon as post is clicked, while the upload goes on in the
        // background; the detail screen is only awaited afterwards.
        assertTrue(e.isFinishing());
        TestSupport.waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
        Intent detail = shadowOf(e).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail page must open on the newly created item, the same id the test then reads
        // back from the backend.
        assertEquals(27, detail.getIntExtra("ITEM_KEY", 0));
        assertEquals(e.getString(R.string.upload_success_message), toast());
        Map<String, String> sent = Backend.last("/items.json");
        assertEquals("1", sent.get("user_id"));
        assertEquals("pink,summer", sent.get("tag"));
        JSONObject item = new JSONObject(HttpJsonUtil.Get("http://m.stampsite.example/items/27.json?user_id=1")).getJSONObject("item");
        assertEquals("[\"pink\",\"summer\"]", item.getJSONArray("tags").toString());
        byte[] jpeg;
        try (InputStream in = new URL(item.getString("url")).openStream()) {
            jpeg = in.readAllBytes();
        }
        // The recorded image field holds the uploaded part's byte count, so it must equal the
        // length of the picture the backend serves for the item.
        assertEquals(String.valueOf(jpeg.length), sent.get("image"));
        Bitmap up = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int p = up.getPixel(50, 10);
        assertEquals(Color.red(p), Color.blue(p), 3); // the grayscale picture, not the original
    }

    /** None undoes the filter: in the preview, for the same filter picked again, and in the post. */
    @Test
    public void noneUndoesTheFilter() throws Exception {
        Bitmap original = shown();
        e.findViewById(R.id.filter_grayscale).performClick();
        e.findViewById(R.id.filter_none).performClick();
        assertTrue(same(original, shown()));
        // A filter picked again after none must apply afresh instead of being treated as already
        // active.
        e.findViewById(R.id.filter_grayscale).performClick();
        int p = shown().getPixel(50, 10);
        assertEquals(Color.red(p), Color.blue(p), 3);
        e.findViewById(R.id.filter_none).performClick();
        e.findViewById(R.id.button_post).performClick();
        TestSupport.waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
        JSONObject item = new JSONObject(HttpJsonUtil.Get("http://m.stampsite.example/items/27.json?user_id=1")).getJSONObject("item");
        try (InputStream in = new URL(item.getString("url")).openStream()) {
            byte[] jpeg = in.readAllBytes();
            p = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(50, 10);
        }
        // The original pixel has red 200 and blue 120, so a gap above 40 shows the unfiltered
        // picture was posted.
        assertTrue(Color.red(p) - Color.blue(p) > 40); // the original picture, not the grayscale one
    }

    @Test
    public void unreadablePictureClosesTheEditorWithFailure() {
        // No file was ever written under this name, so loading the picture fails while the editor
        // is being created.
        start.putExtra("UPLOAD_KEY", Uri.fromFile(new File(e.getCacheDir(), "gone.jpg")));
        e = Robolectric.buildActivity(EditActivity.class, start).setup().get();
        assertTrue(e.isFinishing());
        assertEquals(e.getString(R.string.upload_failed_message), toast());
    }

    @Test
    public void refusedUploadShowsFailure() {
        // Storing user id 99 makes the backend refuse the post; the assertion checks that the
        // editor sends the stored id.
        PreferenceManager.getDefaultSharedPreferences(e).edit().putInt("userid", 99).commit();
        e.findViewById(R.id.button_post).performClick();
        String failed = e.getString(R.string.upload_failed_message);
        TestSupport.waitFor(() -> failed.equals(toast()));
        assertEquals("99", Backend.last("/items.json").get("user_id"));
        // A failed upload must not open a detail page.
        assertNull(shadowOf(e).getNextStartedActivity());
    }

    /** Pictures from the camera (0, 1) are turned a quarter; from the album (2) not. */
    @Test
    public void cameraPicturesAreTurned() {
        // Origins 0 and 1 are camera pictures, turned a quarter so that 60x40 is shown as 40x60;
        // origin 2 keeps 60x40.
        for (int from = 0; from < 3; from++) {
            start.putExtra("WHERE_FROM", from);
            e = Robolectric.buildActivity(EditActivity.class, start).setup().get();
            assertEquals(from == 2 ? 60 : 40, shown().getWidth());
            assertEquals(from == 2 ? 40 : 60, shown().getHeight());
        }
    }

    /**
     * Reads the text of the app's custom toast layout and returns null when no toast has been
     * shown yet.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
    }
}
