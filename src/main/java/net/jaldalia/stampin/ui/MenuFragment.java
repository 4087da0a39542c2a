/*
 * Shows the tab menu and opens one of four activities when an entry is tapped: the user's own
 * profile, the timeline, the invite screen or settings. Each one opens with the same page
 * transition.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.jaldalia.stampin.R;

public class MenuFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.tab_menu, container, false);
        root.findViewById(R.id.menu_mypage).setOnClickListener(this);
        root.findViewById(R.id.menu_invite).setOnClickListener(this);
        root.findViewById(R.id.menu_timeline).setOnClickListener(this);
        root.findViewById(R.id.menu_settings).setOnClickListener(this);

        return root;
    }

    /**
     * Only the four views registered in onCreateView send clicks here. The profile entry passes
     * MainActivity.my_id as a string under ProfActivity.USERID_KEY, so the profile screen shows
     * the current user.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        Activity activity = getActivity();
        if(v.getId() == R.id.menu_mypage){
            Bundle args = new Bundle();
            args.putString(ProfActivity.USERID_KEY, String.valueOf(MainActivity.my_id));
            intent = new Intent(activity, ProfActivity.class);
            intent.putExtras(args);
        }else if(v.getId() == R.id.menu_timeline){
            intent = new Intent(getActivity(), TimelineActivity.class);
        }else if(v.getId() == R.id.menu_invite){
            intent = new Intent(getActivity(), InviteActivity.class);
        }else if(v.getId() == R.id.menu_settings){
            intent = new Intent(getActivity(), SettingsActivity.class);
        }
        startActivity(intent);
        activity.overridePendingTransition(R.anim.page_left_in, R.anim.page_out);
    }

}
