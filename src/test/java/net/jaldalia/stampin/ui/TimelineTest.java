/*
 * Tests for the home screen's timeline tab and for the menu's TimelineActivity. setUp signs in
 * user 1, stores the welcome page before the app starts, and then opens the timeline tab. page
 * polls find until a MainList whose URL argument contains a given substring has a view, then
 * returns its grid's adapter. The tests compare the items shown with the items of the users that
 * user 1 follows, and check the request parameters for the image list at stored welcome pages on
 * either side of WELCOME_MAX_PAGE.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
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

/** Home tab 5 (Home_Timeline) and the menu's TimelineActivity. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    private MainActivity main;

    @Before
    public void setUp() {
        // A stored page of 39 gives empty welcome pages: no list asks for a next page on its own.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.setUp(1)).edit()
                .putInt(Home_Main.WELCOME_PAGE, Home_PagerAdapter.WELCOME_MAX_PAGE - 1).commit();
        main = TestSupport.startApp();
        main.findViewById(R.id.tab_timeline).performClick();
    }

    /** The loaded MainList of the Home_Timeline in a whose list URL holds part. */
    private static ListAdapter page(FragmentActivity a, String part) {
        TestSupport.waitFor(() -> find(a, part) != null);
        return find(a, part);
    }

    private static ListAdapter find(FragmentActivity a, String part) {
        // Searches both the activity's own fragments and the children of the fragment in the
        // container, so a Home_Timeline at either level is found.
        List<Fragment> all = new ArrayList<>(a.getSupportFragmentManager().getFragments());
        Fragment home = a.getSupportFragmentManager().findFragmentById(R.id.container);
        if (home != null) {
            all.addAll(home.getChildFragmentManager().getFragments());
        }
        for (Fragment f : all) {
            // getFragments is checked for null before the child lists are walked.
            if (f instanceof Home_Timeline && f.getChildFragmentManager().getFragments() != null) {
                for (Fragment list : f.getChildFragmentManager().getFragments()) {
                    // Only lists with a view count, and the first whose URL argument contains the
                    // substring wins; no match gives null, which page keeps polling on.
                    if (list != null && list.getView() != null && list.getArguments().getString(MainList.URL_KEY).contains(part)) {
                        return ((PullToRefreshGridView) list.getView().findViewById(R.id.staggeredGridView1))
                                .getRefreshableView().getAdapter();
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void timelineListsItemsOfFollowedUsers() throws Exception {
        ListAdapter timeline = page(main, "users.json");
        // Ids are compared as sorted sets, so order and duplicates do not matter.
        Set<Integer> shown = new TreeSet<>();
        for (int i = 0; i < timeline.getCount(); i++) {
            shown.add(((ItemBean) timeline.getItem(i)).getItemId());
        }
        Set<Integer> expected = new TreeSet<>();
        // Users 2 and 3 are the users that user 1 follows; only page 0 of each is read, so all
        // their items must fit on that page.
        for (String user : new String[] {"2", "3"}) {
            JSONArray items = new JSONObject(HttpJsonUtil.Get("http://m.photoapp.example/users/" + user + ".json?page=0"))
                    .getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                expected.add(items.getJSONObject(i).getInt("id"));
            }
        }
        assertEquals(expected, shown);
    }

    @Test
    public void imageListIsWelcomeBelowMaxPageAndHotFromIt() {
        // Waits until the home image list has loaded before the menu's timeline is opened.
        page(main, "sort=");
        main.findViewById(R.id.menu_timeline).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TimelineActivity.class.getName(), intent.getComponent().getClassName());
        // With WELCOME_MAX_PAGE at 40, a stored page of 39 must request page 39 with sort
        // "welcome", while a stored 40 requests page 10 with sort "hot".
        int[][] cases = {{Home_PagerAdapter.WELCOME_MAX_PAGE - 1, Home_PagerAdapter.WELCOME_MAX_PAGE - 1},
                {Home_PagerAdapter.WELCOME_MAX_PAGE, 10}};
        for (int[] c : cases) {
            // The page is stored before each build, since a new TimelineActivity reads it when it
            // creates its list.
            PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(Home_Main.WELCOME_PAGE, c[0]).commit();
            page(Robolectric.buildActivity(TimelineActivity.class, intent).setup().get(), "sort=");
            // The last items request must ask for medium size, along with the page and sort chosen
            // for that case.
            Map<String, String> p = Backend.last("/items.json");
            assertEquals("medium", p.get("size"));
            assertEquals(String.valueOf(c[1]), p.get("page"));
            assertEquals(c[0] < Home_PagerAdapter.WELCOME_MAX_PAGE ? "welcome" : "hot", p.get("sort"));
        }
    }
}
