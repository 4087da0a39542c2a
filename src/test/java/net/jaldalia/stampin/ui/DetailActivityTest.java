/*
 * Exercises DetailActivity starting from the home grid. setUp launches MainActivity for user 1 and
 * waits until the grid has items and the album name map is filled. It then records which item ids
 * are already in album 1. open taps a grid cell, takes the intent MainList started and builds
 * DetailActivity step by step, so the picture shown before loading can be captured. Tests compare
 * the screen with JSON read straight from the backend through HttpJsonUtil. They also check
 * dialogs, toasts, started activities and the parameters of the backend's last request.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.util.FBLoginActivity;
import net.jaldalia.stampin.util.HttpJsonUtil;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Base for reads that bypass the app, so expected values come from the same data the app
     * fetched.
     */
    private static final String HOST = "http://m.photo-gallery.example";
    private MainActivity main;
    private GridView grid;
    /**
     * Ids in user 1's album 1, filled in setUp; gridItem uses them to pick kept or fresh items.
     */
    private final List<Integer> kept = new ArrayList<>();
    /**
     * The intent from the latest open, kept so a test can read its thumbnail extra.
     */
    private Intent thumbnail;
    /**
     * The image view's drawable just after create, before the later lifecycle steps load the full
     * picture.
     */
    private Drawable shownAtOnce;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp(1);
        main = TestSupport.startApp();
        grid = ((PullToRefreshGridView) main.findViewById(R.id.staggeredGridView1)).getRefreshableView();
        // The adapter and the album names both arrive from background loads, so nothing is read
        // until both are there.
        TestSupport.waitFor(() -> grid.getAdapter() != null && !MainActivity.albumNameMap.isEmpty());
        // Only page 0 is read, so kept holds the first page of album 1's items.
        JSONArray ja = get("/albums/1.json?user_id=1&page=0").getJSONArray("kawaiis");
        for (int i = 0; i < ja.length(); i++) kept.add(ja.getJSONObject(i).getInt("id"));
    }

    private static JSONObject get(String path) throws Exception {
        return new JSONObject(HttpJsonUtil.Get(HOST + path));
    }

    /** The n-th item of the home grid that is (or is not) in user 1's album, skipping the ad cell. */
    private int gridItem(boolean inAlbum, int n) {
        for (int pos = 0; pos < grid.getAdapter().getCount(); pos++) {
            int id = ((ItemBean) grid.getAdapter().getItem(pos)).getItemId();
            // Position 7 of every 10 (7, 17, 27 and so on) is the ad cell and is skipped. n counts
            // down over the matching items, so n = 1 returns the second match.
            if (pos % 10 != 7 && kept.contains(id) == inAlbum && n-- == 0) return id;
        }
        throw new AssertionError("no such item in the grid");
    }

    /** Taps the item in the home grid and opens the page that MainList starts. */
    private DetailActivity open(int itemId) {
        int pos = 0;
        while (((ItemBean) grid.getAdapter().getItem(pos)).getItemId() != itemId) pos++;
        // A freshly built cell view is passed as the clicked view, as a real tap would supply one.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        thumbnail = started(DetailActivity.class);
        // Only create runs at first, so shownAtOnce captures what onCreate puts up from the
        // intent.
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class, thumbnail).create();
        DetailActivity d = c.get();
        shownAtOnce = ((ImageView) d.findViewById(R.id.detail_image)).getDrawable();
        c.start().postCreate(null).resume().visible();
        // The title fills when the item's JSON arrives, which marks the load as finished.
        TestSupport.waitFor(() -> text(d, R.id.detail_title).length() > 0);
        return d;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog dialog(DetailActivity d, Class<?> type) {
        // Idling first lets pending fragment transactions commit, so a dialog just requested is in
        // the manager.
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> all = d.getSupportFragmentManager().getFragments();
        // A null list means there are no fragments; otherwise the first fragment of the given type
        // supplies its dialog.
        if (all != null) for (Fragment f : all) if (type.isInstance(f)) return ((DialogFragment) f).getDialog();
        return null;
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the text from the app's custom toast layout; with no toast yet the result is "".
        return t == null ? "" : ((TextView) t.getView().findViewById(R.id.message)).getText().toString();
    }

    private static Intent started(Class<?> type) {
        // Consumes the next started activity, so repeated calls walk through the starts in order;
        // the assertion fails on any other class.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsTheBackendsItemAndItsPoster() throws Exception {
        int id = gridItem(false, 0);
        DetailActivity d = open(id);
        // Reads the item as user 1 straight from the backend, to compare with the screen.
        JSONObject item = get("/items/" + id + ".json?user_id=1").getJSONObject("item");
        JSONObject user = item.getJSONObject("user");
        assertEquals(item.getString("title"), text(d, R.id.detail_title));
        assertTrue(text(d, R.id.detail_tags).contains("#" + item.getJSONArray("tags").getString(0)));
        assertEquals(item.getInt("kawaii_num") + " kawaii", text(d, R.id.detail_kawaii_num));
        assertEquals(user.getString("name"), text(d, R.id.detail_user_name));
        Bitmap thumb = thumbnail.getParcelableExtra("ITEM_IMAGE_KEY");
        assertNotNull(thumb); // the grid's cell, shown at once before the picture comes
        assertSame(thumb, ((BitmapDrawable) shownAtOnce).getBitmap());
        // Once loading ends, the image view holds a different bitmap: the full picture.
        assertNotSame(thumb, ((BitmapDrawable) ((ImageView) d.findViewById(R.id.detail_image)).getDrawable()).getBitmap());
        // The kawaii-button guide opens on the first visit.
        assertNotNull(dialog(d, Dialog_KawaiiButton_Guide.class));

        d.findViewById(R.id.detail_user).performClick();
        // Tapping the poster opens ProfActivity with the poster's user_id.
        assertEquals(user.getString("user_id"), started(ProfActivity.class).getStringExtra(ProfActivity.USERID_KEY));
        // the guide shows only the first time
        assertNull(dialog(open(id), Dialog_KawaiiButton_Guide.class));
    }

    private void assertKawaiiedInto(int itemId, String album) throws Exception {
        // The album screen is started from the push's main-thread callback, so the test waits for
        // it.
        TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent list = started(ItemListActivity.class);
        assertEquals(album, list.getStringExtra("ITEM_PARAMETER"));
        // CONTENT_TYPE 1 with the album id as ITEM_PARAMETER asks for an album listing, titled
        // from the name map.
        assertEquals(1, list.getIntExtra("CONTENT_TYPE", 0));
        assertEquals(MainActivity.albumNameMap.get(album), list.getStringExtra("TYTLE_KEY"));
        Map<String, String> p = Backend.last("/kawaiis.json");
        assertEquals(album, p.get("album_id"));
        assertEquals(String.valueOf(itemId), p.get("item_id"));
        // The backend's own record confirms the kawaii, apart from what the app shows.
        JSONObject check = get("/check_kawaii_exist.json?user_id=1&item_id=" + itemId);
        assertTrue(check.getBoolean("status"));
        assertEquals(album, check.getString("album_id"));
    }

    @Test
    public void kawaiiIntoAnAlbumOrANewOneOpensThatAlbum() throws Exception {
        int first = gridItem(false, 0);
        DetailActivity d = open(first);
        // The guide's kawaii button leads to the same album picker as the detail button.
        dialog(d, Dialog_KawaiiButton_Guide.class).findViewById(R.id.kawaiiButton).performClick();
        ListView albums = (ListView) dialog(d, Dialog_Collection.class).findViewById(R.id.album_list);
        // Row 0 is expected to be album 1, as the assertion with "1" shows.
        albums.performItemClick(albums, 0, 0);
        assertKawaiiedInto(first, "1");

        int second = gridItem(false, 1);
        d = open(second);
        d.findViewById(R.id.detail_kawaii_button).performClick();
        dialog(d, Dialog_Collection.class).findViewById(R.id.button_add_album).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Trip");
        // Confirming creates the album and then pushes the item into it under the new id.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("Trip", Backend.last("/albums.json").get("name"));
        // The new album's id is known here only from the kawaii request that used it.
        String trip = Backend.last("/kawaiis.json").get("album_id");
        // createNewAlbum put the title into MainActivity's map under that id.
        assertEquals("Trip", MainActivity.albumNameMap.get(trip));
        assertKawaiiedInto(second, trip);
    }

    @Test
    public void aKeptItemShowsTheCautionThatLeadsToItsAlbum() {
        DetailActivity d = open(gridItem(true, 0));
        d.findViewById(R.id.detail_kawaii_button).performClick();
        Dialog c = dialog(d, Dialog_Collection.class);
        // The caution appears only after a background check finds the item already kept.
        TestSupport.waitFor(() -> c.findViewById(R.id.caution_view).getVisibility() == View.VISIBLE);
        c.findViewById(R.id.pin_parent).performClick();
        Intent list = started(ItemListActivity.class);
        // The caution's pin opens album 1, which is expected to be titled Favorites.
        assertEquals("1", list.getStringExtra("ITEM_PARAMETER"));
        assertEquals("Favorites", list.getStringExtra("TYTLE_KEY"));
    }

    private static void menu(DetailActivity d, int button) {
        d.findViewById(R.id.detail_menu_button).performClick();
        // Opens the detail menu dialog and taps one of its buttons.
        dialog(d, Dialog_Detail_Menu.class).findViewById(button).performClick();
    }

    /** Robolectric 4.18.1's ShadowWallpaperManager names an SDK 36 class and fails under sdk 35: this one keeps the bitmap. */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        /**
         * Set by the shadow so the test can compare it with the detail image.
         */
        static Bitmap bitmap;

        @Implementation
        protected int setBitmap(Bitmap b, Rect crop, boolean allowBackup, int which) {
            bitmap = b;
            return 1;
        }
    }

    @Test
    @Config(shadows = Wallpaper.class)
    public void coverWallpaperShareAndSaveGiveTheirResults() throws Exception {
        int id = gridItem(false, 0);
        DetailActivity d = open(id);
        // The cover change posts to the backend; after the toast, the user's cover_url must equal
        // the item's url.
        menu(d, R.id.button_change_cover);
        TestSupport.waitFor(() -> toast().equals(d.getString(R.string.detail_cover_success)));
        assertEquals(get("/items/" + id + ".json?user_id=1").getJSONObject("item").getString("url"),
                get("/users/1.json").getJSONObject("user").getString("cover_url"));

        menu(d, R.id.button_change_wall);
        assertEquals(d.getString(R.string.detail_wall_success), toast());
        // The wallpaper must be the very bitmap held by the detail image view.
        assertSame(((BitmapDrawable) ((ImageView) d.findViewById(R.id.detail_image)).getDrawable()).getBitmap(), Wallpaper.bitmap);

        menu(d, R.id.button_share);
        // Sharing here starts FBLoginActivity.
        started(FBLoginActivity.class);

        d.findViewById(R.id.detail_save_button).performClick();
        assertEquals(d.getString(R.string.detail_save_success), toast());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "StampGallery").listFiles();
        // Exactly one non-empty file is expected in the folder the app saves into.
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }
}
