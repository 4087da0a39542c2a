/*
 * Shows one album's items by hosting a MainList fragment aimed at the album's JSON, plus a follow
 * toggle. Through the MainList listener interfaces it implements, the list sets the toggle's first
 * state and reports errors as toasts. A user click posts the new follow state in the background.
 * The album id from the intent feeds both the list URL and the follow post.
 */
package net.jaldalia.stampin.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.HttpJsonUtil;

/**
 * The items of one album (CONTENT_TYPE 1, ITEM_PARAMETER the album id, TYTLE_KEY its title), with a
 * toggle to follow the album.
 */
public class ItemListActivity extends FragmentActivity implements MainList.InitializeFollowListener,
        MainList.ShowToastListener {

    private ToggleButton followButton;
    private String album_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lists_item_list);
        album_id = getIntent().getStringExtra("ITEM_PARAMETER");
        ((TextView) findViewById(R.id.lists_title)).setText(getIntent().getStringExtra("TYTLE_KEY"));

        followButton = (ToggleButton) findViewById(R.id.lists_follow);
        // A click comes from the user only; initFollowStatus sets the state without posting.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFollowStatus(followButton.isChecked());
            }
        });

        // Only on a fresh start. After recreation the fragment manager restores the MainList added
        // before, and adding another would stack a second list.
        if (savedInstanceState == null) {
            Fragment fragment = new MainList();
            Bundle args = new Bundle();
            args.putString(MainList.URL_KEY, "http://m.photoapp.example/albums/" + album_id + ".json?user_id=" + MainActivity.my_id);
            // WELCOME_MAX_PAGE keeps MainList out of welcome mode, as Tag_Main does.
            args.putInt("welcome_page", Home_Main.WELCOME_MAX_PAGE);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.lists_container, fragment).commit();
        }
    }

    @Override
    public void initFollowStatus(boolean status) {
        followButton.setChecked(status);
    }

    /**
     * Posts user_id, album_id and valid_flg ('true' or 'false') without reading the reply, so a
     * failed post leaves the toggle showing the new state.
     */
    private void sendFollowStatus(final boolean follow) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                HttpJsonUtil.Post("http://m.photoapp.example/album_follow.json", "user_id", String.valueOf(MainActivity.my_id),
                        "album_id", album_id, "valid_flg", String.valueOf(follow));
                return null;
            }
        }.execute();
    }

    @Override
    public void showToast(int drawableId, int errorMsgId) {
        Utility.showToast(this, drawableId, errorMsgId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the page-open animation.
        overridePendingTransition(R.anim.page_in, R.anim.page_right_out);
    }
}
