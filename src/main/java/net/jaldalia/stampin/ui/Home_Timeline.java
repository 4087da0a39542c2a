package net.jaldalia.stampin.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.jaldalia.stampin.R;

/**
 * Home tab 5 and TimelineActivity: a pager of the image list (welcome or hot) and the timeline.
 */
public class Home_Timeline extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View root = inflater.inflate(R.layout.lists_home_timeline, container, false);
        // 0 when the preference was never stored.
        int welcome_page = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getInt(Home_Main.WELCOME_PAGE, 0);
        // When the home pager recreates this view, the pager's restored state hands the adapter the
        // child fragments it already holds.
        ((ViewPager) root.findViewById(R.id.timeline_pager))
                .setAdapter(new Home_PagerAdapter(getChildFragmentManager(), welcome_page));
        return root;
    }
}
