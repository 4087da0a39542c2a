/*
 * Robolectric tests for the profile screen, run against the test backend that TestSupport sets up.
 * Each test signs in a user and starts the main activity, then builds ProfActivity with the
 * profile's user id as an extra. The page helper moves the view pager to a position and finds that
 * page's fragment by the "android:switcher:" tag that the support FragmentPagerAdapter gives its
 * fragments. The tests use page 1 for uploads, 2 for albums, 3 for the following list and 4 for
 * followers. Expected values come from the same backend through json and userName, so the
 * assertions check the screen against what the server holds rather than against fixed strings.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.util.HttpJsonUtil;

@RunWith(RobolectricTestRunner.class)
public class ProfActivityTest {
    /**
     * Set by open or by the test itself, and read by the page helper and the assertions.
     */
    private MainActivity main;
    private ProfActivity prof;

    /** The app started for user me, then the page of userId opened with the extra MenuFragment and FollowList put. */
    private void open(int me, String userId) {
        TestSupport.setUp(me);
        main = TestSupport.startApp();
        // setup() takes the activity through create, start and resume, so the pager and its
        // adapter exist before any page is looked up.
        prof = Robolectric.buildActivity(ProfActivity.class,
                new Intent(main, ProfActivity.class).putExtra(ProfActivity.USERID_KEY, userId)).setup().get();
    }

    private View page(int pos) {
        ((ViewPager) prof.findViewById(R.id.prof_pager)).setCurrentItem(pos, false);
        // Idling runs the posted work from the page switch, so the fragment for that position is
        // committed and has a view before the tag lookup; without this, findFragmentByTag can
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        return prof.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.prof_pager + ":" + pos).getView();
    }

    private static ListView list(View page) {
        // The pull-to-refresh wrapper holds the real ListView; rows and counts are read from that
        // inner view.
        return ((PullToRefreshListView) page.findViewById(R.id.mainList)).getRefreshableView();
    }

    /** The rows' user names as shown. */
    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        // Only the children that are attached now are read, so rows scrolled off screen are not
        // counted; children with no user_name view are skipped, and an empty list gives an empty
        // result.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView name = (TextView) lv.getChildAt(i).findViewById(R.id.user_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View row(ListView lv, String name) {
        // Returns the first visible row whose name matches exactly; the failure message lists the
        // visible names, so a missing row shows what was on screen instead.
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.user_name);
            if (t != null && t.getText().toString().equals(name)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + names(lv));
    }

    private static JSONObject json(String url) {
        try {
            return new JSONObject(HttpJsonUtil.Get(url));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static String userName(int id) {
        // Reads the name from the "user" object, so name assertions follow the backend's data
        // rather than literals.
        return json("http://m.photoapp.example/users/" + id + ".json").optJSONObject("user").optString("name");
    }

    @Test
    public void myPageFromMenuShowsNameUploadsAlbumsAndFollows() throws Exception {
        TestSupport.setUp(1);
        main = TestSupport.startApp();
        // The menu tab is clicked and the looper idled first so that the menu's my-page entry
        // exists when it is clicked.
        main.findViewById(R.id.tab_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.menu_mypage).performClick();
        // Robolectric records the started intent instead of launching it; the test checks its
        // target and then builds the profile from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfActivity.class.getName(), intent.getComponent().getClassName());
        prof = Robolectric.buildActivity(ProfActivity.class, intent).setup().get();

        TextView name = (TextView) prof.findViewById(R.id.prof_user_name);
        String myName = userName(1);
        // The name arrives by an asynchronous request, so the test polls until it matches instead
        // of reading it at once.
        TestSupport.waitFor(() -> myName.equals(name.getText().toString()));

        int uploads = json("http://m.photoapp.example/users/1.json?no_comments=1&page=0").getJSONArray("items").length();
        // A non-zero count keeps the grid check below from passing on two empty results.
        assertTrue(uploads > 0);
        GridView grid = (GridView) page(1).findViewById(R.id.itemList);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == uploads);

        String album = json("http://m.photoapp.example/albums.json?page=0&kawaii_num=10&user_id=1")
                .getJSONArray("albums").getJSONObject(0).getString("name");
        GridView albumGrid = ((PullToRefreshGridView) page(2).findViewById(R.id.gridView)).getRefreshableView();
        // Waits for at least one album cell; the first cell's title must match the first album the
        // backend returns.
        TestSupport.waitFor(() -> albumGrid.getChildCount() > 0);
        assertEquals(album, ((TextView) albumGrid.getChildAt(0).findViewById(R.id.title)).getText().toString());

        ListView following = list(page(3));
        TestSupport.waitFor(() -> names(following).size() == 2);
        // For user 1, the following and followers lists each hold users 2 and 3, in that order.
        assertEquals(List.of(userName(2), userName(3)), names(following));
        ListView followers = list(page(4));
        TestSupport.waitFor(() -> names(followers).size() == 2);
        assertEquals(List.of(userName(2), userName(3)), names(followers));
    }

    @Test
    public void userWithNoUploadsShowsEmptyText() {
        // User 1 views user 4, who has no uploads, so the uploads page must show its empty view
        // with the no-uploads text.
        open(1, "4");
        View empty = page(1).findViewById(R.id.empty_view);
        TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(prof.getString(R.string.prof_no_uploads),
                ((TextView) empty.findViewById(R.id.empty_text)).getText().toString());
    }

    @Test
    public void followingFromTheListReachesBackendAndHidesButton() throws Exception {
        open(4, "1"); // Sora follows nobody; Mika follows Ren and Yui
        ListView following = list(page(3));
        String ren = userName(2);
        TestSupport.waitFor(() -> names(following).contains(ren));
        View button = row(following, ren).findViewById(R.id.follow_button);
        // The button is shown because the viewer, user 4, does not yet follow user 2.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The button is checked right after the click with no wait, so it must be hidden at once
        // rather than after the server replies.
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Mika's following list, as Sora sees it, now tells that Sora follows Ren (its first row).
        TestSupport.waitFor(() -> json("http://m.sample-gallery.example/follow_list/1.json?page=0&user_id=4&flg=following")
                .optJSONArray("users").optJSONObject(0).optBoolean("follow_flg"));
        // Backend.last gives the parameters of the latest request to that path as strings: the
        // viewer as user_id, the row's user as following_user_id, and valid_flg "true".
        Map<String, String> sent = Backend.last("/follow.json");
        assertEquals("4", sent.get("user_id"));
        assertEquals("2", sent.get("following_user_id"));
        assertEquals("true", sent.get("valid_flg"));
    }

    @Test
    public void userRowOpensThatUsersPage() {
        open(1, "1");
        ListView following = list(page(3));
        String two = userName(2);
        TestSupport.waitFor(() -> names(following).contains(two));
        // Clicking a row must open a new profile for that row's user id and finish the current
        // one, so profiles replace each other instead of stacking up.
        row(following, two).performClick();
        Intent next = shadowOf(prof).getNextStartedActivity();
        assertEquals(ProfActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra(ProfActivity.USERID_KEY));
        assertTrue(prof.isFinishing());
    }

    @Test
    public void backClosesWithTheSlide() {
        open(1, "2");
        // Back must finish with page_in as the enter animation and page_right_out as the exit
        // animation.
        prof.onBackPressed();
        assertTrue(prof.isFinishing());
        assertEquals(R.anim.page_in, shadowOf(prof).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.page_right_out, shadowOf(prof).getPendingTransitionExitAnimationResourceId());
    }

    /** Mika gets 21 more followers and 17 more uploads, so both lists come in pages; Sora looks at her page. */
    @Test
    public void recreatedPagesKeepTheirRowsAndLoadMore() throws Exception {
        // Signs in as user 4, the viewer; the requests below then add data for user 1.
        TestSupport.setUp(4);
        // i runs from 6 to 26: 21 new users, each following user 1, and for i from 6 to 22, 17
        // uploads for user 1. The follow request uses i as the new user's id.
        for (int i = 6; i < 27; i++) {
            HttpJsonUtil.Post("http://m.photoapp.example/users.json");
            HttpJsonUtil.Post("http://m.sample-gallery.example/follow.json", "user_id", "" + i, "following_user_id", "1", "valid_flg", "true");
            if (i < 23) { // an upload
                // An upload is sent as a hand-built multipart POST with one image part of one
                // byte.
                HttpURLConnection c = (HttpURLConnection) new URL("http://m.photoapp.example/items.json?user_id=1").openConnection();
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
                c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=image; filename=a\r\n\r\nx\r\n--b--\r\n".getBytes());
                c.getResponseCode();
            }
        }
        main = TestSupport.startApp();
        prof = Robolectric.buildActivity(ProfActivity.class,
                new Intent(main, ProfActivity.class).putExtra(ProfActivity.USERID_KEY, "1")).setup().get();
        TestSupport.waitFor(() -> ((GridView) page(1).findViewById(R.id.itemList)).getCount() == 21);
        TestSupport.waitFor(() -> ((PullToRefreshGridView) page(2).findViewById(R.id.gridView)).getRefreshableView().getCount() == 1);
        // User 1 then has 23 followers (2 before plus 21), so only the first 20 rows load at
        // first.
        TestSupport.waitFor(() -> list(page(4)).getCount() == 22); // 20 rows, the pull header and footer
        // Each page's view is made again when it comes back; the kept rows return once and the next page loads.
        page(1);
        // A count of 2 would mean the kept album was added again when the page's view was
        // recreated.
        assertEquals(1, ((PullToRefreshGridView) page(2).findViewById(R.id.gridView)).getRefreshableView().getCount());
        ListView lv = list(page(4));
        View ren = row(lv, userName(2));
        // User 4 follows user 2 from this row, which hides that row's button.
        ren.findViewById(R.id.follow_button).performClick();
        // Scrolling the row off screen lets its view be reused for another user; each visible
        // button must then be shown, so the hidden state stays with the followed user and not with
        // the reused view.
        lv.scrollListBy(ren.getBottom() + 1); // Ren's row is reused for the next user
        for (int i = 0; i < lv.getChildCount(); i++) {
            assertEquals(View.VISIBLE, lv.getChildAt(i).findViewById(R.id.follow_button).getVisibility());
        }
        lv.scrollListBy(lv.getHeight());
        // Scrolling to the end loads the next followers page: 23 rows plus header and footer gives
        // 25.
        TestSupport.waitFor(() -> lv.getCount() == 25);
        GridView grid = (GridView) page(1).findViewById(R.id.itemList);
        View load = page(1).findViewById(R.id.load_image);
        // With the backend stopped, the next uploads page fails; the test waits until the loading
        // image's background is cleared.
        Backend.stop(); // the next uploads page fails once
        grid.scrollListBy(grid.getHeight());
        TestSupport.waitFor(() -> load.getBackground() == null);
        Backend.start();
        // After the restart, a small scroll makes the grid ask again, and the test waits until a
        // request for user 1's uploads is recorded.
        grid.scrollListBy(-1);
        TestSupport.waitFor(() -> Backend.last("/users/1.json") != null);
    }

    @Test
    public void failedRefreshStopsSpinningAndEmptiesTheList() throws Exception {
        open(1, "1");
        ListView lv = list(page(3));
        TestSupport.waitFor(() -> names(lv).size() == 2);
        PullToRefreshListView ptr = (PullToRefreshListView) page(3).findViewById(R.id.mainList);
        Backend.stop();
        // A pull starts a refresh at once; with the backend down it must stop spinning and leave
        // no rows.
        TestSupport.pull(ptr);
        assertTrue(ptr.isRefreshing());
        TestSupport.waitFor(() -> !ptr.isRefreshing() && names(lv).isEmpty());
    }

    @Test
    public void leavingBeforeUploadsArriveIsQuiet() {
        TestSupport.setUp(1);
        main = TestSupport.startApp();
        // Stopping the shared request queue holds back responses until after the profile is
        // destroyed.
        MainActivity.mQueue.stop(); // a slow network: the uploads come after the page is left
        Robolectric.buildActivity(ProfActivity.class, new Intent(main, ProfActivity.class)
                .putExtra(ProfActivity.USERID_KEY, "1")).setup().pause().stop().destroy();
        MainActivity.mQueue.start();
        // There is no assertion: the test passes if handling the late responses after destroy
        // throws nothing.
        TestSupport.settle(1500);
    }
}
