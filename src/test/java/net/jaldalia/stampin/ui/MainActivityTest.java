/*
 * Each test starts the app fresh through TestSupport, sometimes with the backend stopped to force
 * refused requests. It then drives MainActivity and checks results in the visible fragment, in
 * toasts and in the last request the backend recorded. Covered paths are first-launch sign-up with
 * the intro and the profile dialog, icon picks, a refused profile send, feed paging and recovery
 * after failures, search with tag pages and the back stack, and handing an album pick and tags to
 * the editor. Background loads are awaited with waitFor, and fragment changes are given time with
 * settle.
 */
package net.jaldalia.stampin.ui;

import static net.jaldalia.stampin.TestSupport.settle;
import static net.jaldalia.stampin.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.util.LoginUtil;

/**
 * MainActivity tests from first launch to the home feed, search and upload hand-off.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by each test when it starts the app.
     */
    private MainActivity activity;

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static GridView grid(View root) {
        return ((PullToRefreshGridView) root.findViewById(R.id.staggeredGridView1)).getRefreshableView();
    }

    /**
     * Reports 0 while the grid has no adapter yet, so wait conditions can be checked before the
     * first page arrives.
     */
    private static int count(GridView grid) {
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /**
     * Expects at least one toast to have been shown.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }

    private String myName() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(MainActivity.MYNAME_KEY, null);
    }

    private Dialog profileDialog() {
        // After setUp(0) the app is expected to finish startup with user id 6. The intro is shown,
        // and three next clicks lead to the profile dialog returned here.
        TestSupport.setUp(0);
        activity = TestSupport.startApp();
        waitFor(() -> LoginUtil.getUserID(activity) == 6);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro).getVisibility());
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.intro_next).performClick();
            settle(50);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstLaunchSignsUpShowsTheIntroAndTheProfileThenTheHome() {
        Dialog dialog = profileDialog();
        // An empty name must only raise the caution toast and leave the dialog open.
        dialog.findViewById(R.id.button_send).performClick();
        assertEquals(activity.getString(R.string.caution_input_text), toastText());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.user_name)).setText("Nana");
        dialog.findViewById(R.id.button_send).performClick();
        // The intro stays visible right after a valid send; it is only gone once the home has been
        // in place for a moment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.intro).getVisibility());
        waitFor(() -> page() instanceof Home_Main);
        assertEquals("Nana", myName());
        waitFor(() -> Backend.last("/users/6.json") != null);
        assertEquals("Nana", Backend.last("/users/6.json").get("user_name"));
        settle(50);
        assertTrue(page() instanceof Home_Main);
        assertEquals(View.GONE, activity.findViewById(R.id.intro).getVisibility());
    }

    /** A gallery pick (its path in column _data) and a file pick (no row) as the icon. */
    @Test
    public void pickedIconReachesBackend() throws Exception {
        Dialog dialog = profileDialog();
        // The Picked provider from SettingsActivityTest serves a row whose _data column points at
        // this 300-byte file.
        File file = SettingsActivityTest.Picked.file = new File(activity.getCacheDir(), "pick.jpg");
        Files.write(file.toPath(), new byte[300]);
        Robolectric.buildContentProvider(SettingsActivityTest.Picked.class).create("picked");
        Uri uri = Uri.parse("content://picked/1");
        // The content Uri also gets a 300-byte stream, so both picks give the same size.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(new byte[300]));
        // The file pick comes first and the content pick second; whichever the screen keeps, the
        // uploaded image must be 300 bytes.
        for (Uri picked : new Uri[] {Uri.fromFile(file), uri}) {
            dialog.findViewById(R.id.user_image).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }
        ((EditText) dialog.findViewById(R.id.user_name)).setText("Nana");
        dialog.findViewById(R.id.button_send).performClick();
        waitFor(() -> page() instanceof Home_Main);
        assertEquals("300", Backend.last("/users/6.json").get("image"));
    }

    @Test
    public void aRefusedProfileSendIsShownAndNotSaved() throws Exception {
        Dialog dialog = profileDialog();
        ((EditText) dialog.findViewById(R.id.user_name)).setText("Nana");
        // With the backend stopped, the send fails: the home still appears, a failure toast is
        // shown and the name is not stored.
        Backend.stop();
        dialog.findViewById(R.id.button_send).performClick();
        waitFor(() -> page() instanceof Home_Main);
        assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.update_failed_message), R.id.message));
        assertEquals(null, myName());
    }

    @Test
    public void theHomeFeedPagesUntilAShortPage() {
        TestSupport.setUp(1);
        activity = TestSupport.startApp();
        GridView grid = grid(activity.findViewById(R.id.container));
        // The first page holds at least 20 items, asked for with sort "welcome".
        waitFor(() -> count(grid) >= 20);
        assertEquals("welcome", Backend.last("/items.json").get("sort"));
        // Selecting item 19 reaches the end of the grid and asks for page 1, which brings 6 more
        // items for 26 in all.
        grid.setSelection(19);
        waitFor(() -> count(grid) == 26);
        assertEquals("1", Backend.last("/items.json").get("page"));
        // A page shorter than 20 ends paging, so reaching the end again asks for nothing and the
        // count stays 26.
        grid.setSelection(25);
        settle(500);
        assertEquals(26, count(grid));
    }

    @Test
    public void aRefusedConnectionShowsTheNetworkToast() throws Exception {
        TestSupport.setUp(1);
        // The backend is stopped before launch, so the first feed request is refused.
        Backend.stop();
        activity = TestSupport.startApp();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.network_disconection_message), toastText());
    }

    @Test
    public void searchOpensTagPagesAndBackReturnsToTheHome() {
        TestSupport.setUp(1);
        activity = TestSupport.startApp();
        Fragment home = page();
        View homeView = home.getView();
        activity.findViewById(R.id.button_search).performClick();
        settle(50);
        assertTrue(page() instanceof Search_Fragment);
        EditText field = (EditText) activity.findViewById(R.id.search_field);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // Enter on an empty field must keep the search page open.
        field.dispatchKeyEvent(enter);
        settle(50);
        assertTrue(page() instanceof Search_Fragment);

        field.setText("makeup");
        field.dispatchKeyEvent(enter);
        settle(50);
        // A term searched with Enter opens a Tag_Main page, whose grid loads the 4 items tagged
        // "makeup".
        assertTrue(page() instanceof Tag_Main);
        GridView makeup = grid(page().getView());
        waitFor(() -> count(makeup) == 4);
        assertEquals("makeup", Backend.last("/items.json").get("tag"));

        activity.onBackPressed();
        settle(50);
        // Back returns to the search page, whose tag3 button opens the "Nails" tag page.
        page().getView().findViewById(R.id.tag3).performClick();
        settle(50);
        GridView nails = grid(page().getView());
        waitFor(() -> count(nails) == 3);
        assertEquals("Nails", Backend.last("/items.json").get("tag"));

        activity.onBackPressed();
        settle(50);
        // The ampersand must reach the backend inside a single tag value, not split off as another
        // field.
        field.setText("hair&nails");
        field.dispatchKeyEvent(enter);
        waitFor(() -> "hair&nails".equals(Backend.last("/items.json").get("tag")));

        // Two backs leave the tag page and then the search page, and must bring back the same home
        // fragment, shown, with its original view.
        activity.onBackPressed();
        activity.onBackPressed();
        settle(50);
        assertSame(home, page());
        assertFalse(home.isHidden());
        assertSame(homeView, home.getView());
    }

    /** A failed refresh ends its spinner and a later failed page is asked again; a refresh pages past a short last page. */
    @Test
    public void theFeedPagesAgainAfterAFailureAndAfterARefresh() throws Exception {
        TestSupport.setUp(1);
        activity = TestSupport.startApp();
        PullToRefreshGridView ptr = (PullToRefreshGridView) activity.findViewById(R.id.staggeredGridView1);
        GridView grid = ptr.getRefreshableView();
        waitFor(() -> count(grid) == 26);
        Backend.stop();
        // A refresh with the backend stopped must show one toast and end the refresh spinner.
        TestSupport.pull(ptr);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(ptr.isRefreshing());
        Backend.start();
        TestSupport.pull(ptr);
        // Waiting until page 0 has been requested, then 500 ms for its answer, before stopping the
        // backend makes page 1 fail while page 0 succeeds.
        while (Backend.last("/items.json") == null) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        Backend.stop(); // page 0 is answered, page 1 is refused
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // Only the 20 items of the refreshed first page remain after page 1 is refused.
        assertEquals(20, count(grid));
        Backend.start();
        // With the backend back, reaching the end asks for page 1 again, and its 6 items arrive.
        grid.setSelection(19);
        waitFor(() -> count(grid) == 26);
    }

    /** The pick and the tags reach EditActivity; EditActivityTest posts from there. */
    @Test
    public void uploadFromTheAlbumHandsThePictureAndTheTagsToTheEditor() {
        TestSupport.setUp(1);
        activity = TestSupport.startApp();
        // The upload button is used only after the feed has shown items.
        waitFor(() -> count(grid(activity.findViewById(R.id.container))) > 0);
        activity.findViewById(R.id.button_upload).performClick();
        settle(50);
        // The upload dialog's file button must start an image picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.file_up_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        // The file is never written; only its Uri is handed through to the editor.
        Uri picture = Uri.fromFile(new File(activity.getCacheDir(), "picked.jpg"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        settle(50);
        Dialog tags = ShadowDialog.getLatestDialog();
        ((EditText) tags.findViewById(R.id.edit_tag)).setText("pink,summer,");
        tags.findViewById(R.id.button_send).performClick();

        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(picture, edit.getParcelableExtra("UPLOAD_KEY"));
        assertEquals("pink,summer", edit.getStringExtra("TAG_KEY"));
        // 2 marks the picture as coming from the album.
        assertEquals(2, edit.getIntExtra("WHERE_FROM", 0));
    }
}
