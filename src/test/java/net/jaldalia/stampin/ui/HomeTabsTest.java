/*
 * Checks the home fragment's tab strip against its ViewPager. A tab click moves the pager and a
 * pager move checks the matching tab; a checked tab is unclickable, and the divider takes that
 * tab's colour. The tutorial page and the two tag pages load their lists in the background, so the
 * tests wait for adapters before reading rows. Pages live in the home fragment's child fragment
 * manager. The last test replaces the home fragment and brings it back, and checks that the
 * tutorial page loads again.
 */
package net.jaldalia.stampin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.TestSupport;

/** Home_Main's tab strip and pager, the tutorial tab (Home_Movie) and the two Tag_Main tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    /**
     * main is started once per test in setUp; home is re-read after the home fragment is replaced
     * and restored.
     */
    private MainActivity main;
    private View home;

    @Before
    public void setUp() {
        // A stored page of 39 gives an empty welcome page: the kawaii grid asks for nothing more.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.setUp(1)).edit()
                .putInt(Home_Main.WELCOME_PAGE, Home_Main.WELCOME_MAX_PAGE - 1).commit();
        main = TestSupport.startApp();
        home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private ToggleButton tab(int id) {
        return (ToggleButton) home.findViewById(id);
    }

    /**
     * A selected tab is checked and no longer clickable, so clicking it again cannot restart its
     * page; the divider also shows that tab's colour.
     */
    private void assertSelected(int id, int color) {
        assertTrue(tab(id).isChecked());
        assertFalse(tab(id).isClickable());
        assertEquals(main.getResources().getColor(color), dividerColor());
    }

    private int dividerColor() {
        return ((ColorDrawable) home.findViewById(R.id.devider).getBackground()).getColor();
    }

    @Test
    public void tabsMoveThePagerAndThePagerMovesTheTabs() {
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        // The first tab starts checked (though still clickable) with the divider in its colour.
        assertTrue(tab(R.id.tab_image).isChecked());
        assertEquals(main.getResources().getColor(R.color.tab_image_color), dividerColor());
        // The tutorial tab maps to pager page 1.
        tab(R.id.tab_movie).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertSelected(R.id.tab_movie, R.color.tab_movie_color);
        assertFalse(tab(R.id.tab_image).isChecked());
        assertTrue(tab(R.id.tab_image).isClickable());
        // Moving the pager directly to page 3 must select the today's-hair tab and release the
        // tutorial tab.
        pager.setCurrentItem(3);
        assertSelected(R.id.tab_today_hair, R.color.tab_today_hair_color);
        assertFalse(tab(R.id.tab_movie).isChecked());
        assertTrue(tab(R.id.tab_movie).isClickable());
    }

    @Test
    public void tutorialTabListsTutorialsAndOpensOne() {
        tab(R.id.tab_movie).performClick();
        ListView lv = ((PullToRefreshListView) pageOf(Home_Movie.class, null).getView().findViewById(R.id.listView))
                .getRefreshableView();
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        ListAdapter a = lv.getAdapter();
        String[] titles = {"Bun in 3 steps", "Eye makeup basics", "Braid how-to"};
        // The adapter count includes the list's header and footer views, so three titles plus
        // those views is the expected total.
        assertEquals(titles.length + lv.getHeaderViewsCount() + lv.getFooterViewsCount(), a.getCount());
        View first = null;
        for (int i = 0; i < titles.length; i++) {
            // Positions are offset by one, past the leading header, so title i sits at i + 1.
            View row = a.getView(i + 1, null, lv);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            first = first == null ? row : first;
        }
        // Position 1 is the first tutorial, which must open DetailActivity on item 12.
        lv.performItemClick(first, 1, a.getItemId(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(12, intent.getIntExtra("ITEM_KEY", 0));
    }

    @Test
    public void todaysStyleAndHairTabsListTheirTagsItems() {
        // Each case is a tab id, the tag that its Tag_Main page is built for, and the item ids
        // expected, in order.
        Object[][] cases = {{R.id.tab_today_style, "today's style", Arrays.asList(11, 2)},
                {R.id.tab_today_hair, "today's hair", Arrays.asList(15, 5)}};
        for (Object[] c : cases) {
            tab((Integer) c[0]).performClick();
            Fragment tag = pageOf(Tag_Main.class, (String) c[1]);
            // grid stays null until the tag page's inner list fragment has a view, so the wait
            // covers the fragment being created as well as the load.
            TestSupport.waitFor(() -> grid(tag) != null);
            ListAdapter a = grid(tag);
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < a.getCount(); i++) {
                ids.add(((ItemBean) a.getItem(i)).getItemId());
            }
            assertEquals(c[2], ids);
        }
    }

    @Test
    public void pagesShowAgainWhenTheHomeIsReplacedAndBack() {
        // Replacing the home fragment on the back stack and popping it puts the home through a
        // view teardown and rebuild.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Search_Fragment())
                .addToBackStack(null).commit();
        TestSupport.settle(50);
        main.onBackPressed();
        TestSupport.settle(50);
        // The home view is fetched again because the old reference may belong to the view from
        // before the replacement.
        home = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        tab(R.id.tab_movie).performClick();
        ListView lv = ((PullToRefreshListView) home.findViewById(R.id.listView)).getRefreshableView();
        TestSupport.waitFor(() -> lv.getAdapter() != null);
        assertEquals(3 + lv.getHeaderViewsCount() + lv.getFooterViewsCount(), lv.getAdapter().getCount());
    }

    /** The pager's page of that class (and TAG_KEY tag, if given); the pages live in the home's child manager. */
    private Fragment pageOf(Class<?> type, String tag) {
        // Pages without a view are skipped, so only live pages match. When tag is given, it is
        // compared with the TAG_KEY argument to tell the two Tag_Main pages apart.
        for (Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null
                    && (tag == null || tag.equals(f.getArguments().getString(Tag_Main.TAG_KEY)))) {
                return f;
            }
        }
        // Fails the test with the class and tag when no live page matches.
        throw new AssertionError("no page " + type.getSimpleName() + " " + tag);
    }

    /**
     * A Tag_Main page shows its items through its first child fragment. Null means that fragment
     * has no view yet, which lets waitFor poll until it does.
     */
    private static ListAdapter grid(Fragment tag) {
        List<Fragment> lists = tag.getChildFragmentManager().getFragments();
        if (lists == null || lists.get(0).getView() == null) {
            return null;
        }
        return ((PullToRefreshGridView) lists.get(0).getView().findViewById(R.id.staggeredGridView1))
                .getRefreshableView().getAdapter();
    }
}
