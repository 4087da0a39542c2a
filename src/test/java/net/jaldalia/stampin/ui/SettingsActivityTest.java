/*
 * Tests for SettingsActivity against the test backend: loading and renaming the user, picking a
 * new icon from a gallery provider, the push switch, the policy and terms links, and closing the
 * screen with a horizontal swipe. open reaches the screen the way a user would and builds it from
 * the captured intent. loaded then waits until the name field shows user 1's stored name. Results
 * are checked in three places: the latest toast's message, the parameters the backend recorded,
 * and the default shared preferences.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;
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

/** SettingsActivity, opened from the home's menu tab as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Set by open; the helpers and tests read views, strings and preferences from it.
     */
    private SettingsActivity s;

    private SettingsActivity open(int user) {
        TestSupport.setUp(user);
        MainActivity main = TestSupport.startApp();
        main.findViewById(R.id.tab_menu).performClick();
        // The settings entry appears only once the menu fragment has been inflated, so the test
        // waits for it before clicking.
        TestSupport.waitFor(() -> main.findViewById(R.id.menu_settings) != null);
        main.findViewById(R.id.menu_settings).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        return s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
    }

    private EditText loaded() {
        open(1);
        EditText name = s.findViewById(R.id.userName);
        // Only user 1 is used, and "Mika" is user 1's name as the backend returns it; waiting for
        // it means the load has finished.
        TestSupport.waitFor(() -> "Mika".equals(name.getText().toString()));
        return name;
    }

    private void waitToast(int msg) {
        String want = s.getString(msg);
        TestSupport.waitFor(() -> {
            Toast t = ShadowToast.getLatestToast();
            // Only the latest toast is checked, by the text of the message TextView inside its
            // view.
            return t != null && want.equals(((TextView) t.getView().findViewById(R.id.message)).getText().toString());
        });
    }

    @Test
    public void nameAndIconLoadAndNewNameReachesBackend() throws Exception {
        EditText name = loaded();
        ImageView icon = s.findViewById(R.id.userImage);
        TestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        name.setText("Mika Sato");
        // Pressing done in the name field is what sends the new name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitToast(R.string.update_success_message);
        assertEquals("Mika Sato", Backend.last("/users/1.json").get("user_name"));
        JSONObject user = new JSONObject(HttpJsonUtil.Get("http://m.stampsite.example/users/1.json")).getJSONObject("user");
        assertEquals("Mika Sato", user.getString("name"));
        // A successful rename is checked three ways: the request parameter, the name the backend
        // now returns, and the MYNAME_KEY preference.
        assertEquals("Mika Sato", PreferenceManager.getDefaultSharedPreferences(s).getString(MainActivity.MYNAME_KEY, null));
    }

    /** User 99 is unknown to the backend: the load fails and so does the change. */
    @Test
    public void refusedNameShowsFailure() {
        open(99);
        // Loading user 99 fails, which shows the network-failure toast.
        waitToast(R.string.network_disconection_message);
        EditText name = s.findViewById(R.id.userName);
        name.setText("Nobody");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitToast(R.string.update_failed_message);
        // The request is still sent with the typed name, but with a failed reply MYNAME_KEY stays
        // unset.
        assertEquals("Nobody", Backend.last("/users/99.json").get("user_name"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(s).getString(MainActivity.MYNAME_KEY, null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedIconReachesBackend() throws Exception {
        loaded();
        Picked.file = new File(s.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(Picked.file)) {
            Bitmap b = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            b.eraseColor(0xFFFF66AA);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the gallery under the "picked" authority, so querying the returned uri finds
        // the file's row.
        Robolectric.buildContentProvider(Picked.class).create("picked");
        Uri uri = Uri.parse("content://picked/1");
        // The supplier makes openInputStream on the uri return the file's bytes.
        shadowOf(s.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(Picked.file);
            } catch (Exception x) {
                throw new AssertionError(x);
            }
        });
        s.findViewById(R.id.userImage).performClick();
        Intent pick = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitToast(R.string.update_success_message);
        Map<String, String> sent = Backend.last("/users/1.json");
        // The recorded image value equals the picked file's length in bytes.
        assertEquals(String.valueOf(Picked.file.length()), sent.get("image"));
        assertTrue(((ImageView) s.findViewById(R.id.userImage)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void pushSwitchLinksAndSwipe() {
        loaded();
        s.findViewById(R.id.gcm_switch).performClick();
        // The default passed is true, so false shows that the click stored the off state.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(s).getBoolean(SettingsActivity.GCM_ONOFF_KEY, true));
        for (int id : new int[] {R.id.policy_link, R.id.terms_link}) {
            s.findViewById(id).performClick();
            Intent view = shadowOf(s).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://www.stampsite.example/" + (id == R.id.policy_link ? "privacy" : "terms"), view.getDataString());
        }
        // A 90 px move to the right leaves the screen open, but a 190 px move closes it, so the
        // close distance lies between the two.
        swipe(10, 100);
        assertFalse(s.isFinishing());
        swipe(10, 200);
        assertTrue(s.isFinishing());
    }

    private void swipe(float from, float to) {
        // The down and up events share y 100 and are 10 ms apart, so the gesture is purely
        // horizontal.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, to, 100, 0));
    }

    /** The gallery: a picked picture's row has its file path in column _data (its bytes: registered by the test). */
    public static class Picked extends ContentProvider {
        /**
         * Static so the test can set it before the provider's query reads it.
         */
        static File file;
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Ignores its arguments and returns one row with id 1 and the file's name and path;
            // file must be set before any query.
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_display_name", "_data"});
            c.addRow(new Object[] {1, file.getName(), file.getPath()});
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
