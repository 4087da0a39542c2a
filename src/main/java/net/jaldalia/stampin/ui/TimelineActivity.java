/*
 * Hosts the Home_Timeline fragment in the lists_timeline layout and plays a slide-out animation
 * when the user leaves with back.
 */
package net.jaldalia.stampin.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.jaldalia.stampin.R;

/**
 * The timeline opened from the menu.
 */
public class TimelineActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_timeline);
        // Only on a fresh start: after a recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.timeline_container, new Home_Timeline()).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has begun finishing the activity, so this transition replaces the
        // default exit animation.
        overridePendingTransition(R.anim.page_in, R.anim.page_right_out);
    }
}
