/*
 * Opens an album the way a user would: it builds ProfActivity for a user id, moves its pager to
 * the albums page, clicks the album with the given title and builds ItemListActivity from the
 * intent that click started. Tests then check the album's title, item count and follow toggle.
 * They also check that only a user's click on the toggle posts to album_follow.json, while
 * initFollowStatus only sets the toggle.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;
import net.jaldalia.stampin.util.HttpJsonUtil;

/** An album opened from a user's page (Prof_Collection's click), with its follow toggle. */
@RunWith(RobolectricTestRunner.class)
public class ItemListActivityTest {
    /**
     * Base for calls this test makes to the backend itself, to set and read follow state.
     */
    private static final String HOST = "http://m.photoapp.example/";

    @Before
    public void setUp() {
        TestSupport.setUp(1);
        TestSupport.startApp();
    }

    private static GridView grid(FragmentActivity a, int id) {
        return ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
    }

    /** Opens userId's page on its albums, clicks the one titled title, opens what that starts. */
    private static ItemListActivity openAlbum(String userId, String title) {
        ProfActivity host = Robolectric.buildActivity(ProfActivity.class,
                new Intent().putExtra(ProfActivity.USERID_KEY, userId)).setup().get();
        ((ViewPager) host.findViewById(R.id.prof_pager)).setCurrentItem(2);
        // The grid view only exists once the albums page is created, so both it and its adapter
        // are awaited.
        TestSupport.waitFor(() -> host.findViewById(R.id.gridView) != null && grid(host, R.id.gridView).getAdapter() != null);
        ListAdapter adapter = grid(host, R.id.gridView).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Albums are matched by title; the click starts ItemListActivity on the matching
            // album.
            if (title.equals(((Prof_Collection.CollectItemBean) adapter.getItem(i)).title)) {
                grid(host, R.id.gridView).performItemClick(null, i, i);
            }
        }
        ItemListActivity a = Robolectric.buildActivity(ItemListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // The album's items load in the background; the activity is returned only once its grid
        // has an adapter.
        TestSupport.waitFor(() -> grid(a, R.id.staggeredGridView1).getAdapter() != null);
        return a;
    }

    @Test
    public void showsAlbumItemsAndFollowState() {
        ItemListActivity a = openAlbum("1", "Favorites");
        assertEquals("Favorites", ((TextView) a.findViewById(R.id.lists_title)).getText().toString());
        assertEquals(2, grid(a, R.id.staggeredGridView1).getAdapter().getCount());
        assertFalse(((ToggleButton) a.findViewById(R.id.lists_follow)).isChecked());
    }

    @Test
    public void toggleReachesBackendAndServerStateDoesNotPost() throws Exception {
        // Marks album 2 as followed by user 1 on the backend first, so the toggle must open
        // checked.
        HttpJsonUtil.Post(HOST + "album_follow.json", "user_id", "1", "album_id", "2", "valid_flg", "true");
        ItemListActivity a = openAlbum("2", "Pink");
        ToggleButton follow = (ToggleButton) a.findViewById(R.id.lists_follow);
        assertTrue(follow.isChecked());

        // Setting the toggle from server state must post nothing, so after 500 ms the last
        // recorded valid_flg is still the "true" sent just above.
        a.initFollowStatus(false);
        TestSupport.settle(500);
        assertEquals("true", Backend.last("/album_follow.json").get("valid_flg"));

        a.initFollowStatus(true);
        // From checked, a click unchecks the toggle and must post valid_flg "false" for this album
        // and user.
        follow.performClick();
        TestSupport.waitFor(() -> "false".equals(Backend.last("/album_follow.json").get("valid_flg")));
        assertEquals("2", Backend.last("/album_follow.json").get("album_id"));
        assertEquals("1", Backend.last("/album_follow.json").get("user_id"));
        // Reading the album back confirms the backend stored the unfollow.
        JSONObject album = new JSONObject(HttpJsonUtil.Get(HOST + "albums/2.json?user_id=1&page=0"));
        assertFalse(album.getJSONObject("album").getBoolean("follow_flg"));
    }
}
