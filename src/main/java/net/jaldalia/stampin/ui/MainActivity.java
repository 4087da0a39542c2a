/*
 * Sets up app-wide statics at startup (display metrics, the Volley queue and image cache, the user
 * id) that other screens read. A user id of 0 means there is no account yet. In that case signUp
 * requests one in the background while a three-page intro runs, and the intro's last button opens
 * the profile dialog; its onProfileChanged callback brings up the home. A known user goes straight
 * to the home, and showHome also loads the user's albums into myAlbumList and albumNameMap.
 * changePage stacks the search or tag pages, and picking a photo leads through the tag dialog to
 * EditActivity.
 */
package net.jaldalia.stampin.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.intro.Intro_Page1;
import net.jaldalia.stampin.intro.Intro_Page2;
import net.jaldalia.stampin.intro.Intro_Page3;
import net.jaldalia.stampin.util.HttpJsonUtil;
import net.jaldalia.stampin.util.LoginUtil;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: signs a new user up and shows the intro, then hosts the home and the pages opened from it.
 */
public class MainActivity extends FragmentActivity implements MainList.ShowToastListener,
        Dialog_HowToUpload.AlbumUploadListener, Dialog_createTag.TagCompleteListener,
        Dialog_Change_Profile.ProfileChangedListener {

    /**
     * These statics are set in each onCreate and read by other classes, so they hold values only
     * after this activity has been created.
     */
    public static float density;
    public static int disp_w;
    public static RequestQueue mQueue;
    public static ImageLoader.ImageCache mLruCache;
    /**
     * 0 means no account; signUp replaces it once the server returns an id.
     */
    public static int my_id;
    public static final String MYNAME_KEY = "MYNAME";
    public static final String PROFILE_FILE_NAME = "profile.jpg";
    /**
     * Filled by loadMyAlbums. albumNameMap maps album id to name and gives DetailActivity its
     * album page title.
     */
    public static List<AlbumData> myAlbumList = new ArrayList<AlbumData>();
    public static Map<String, String> albumNameMap = new HashMap<String, String>();

    /**
     * Tracker id handed to GoogleAnalytics when getGaTracker first builds the tracker.
     */
    private static final String GA_TRACKING_ID = "UA-00000000-1";
    private static final int PICK_REQUESTCODE = 4321;
    /**
     * Saved in onCreate so the static getGaTracker can reach GoogleAnalytics; getGaTracker must
     * therefore run after onCreate.
     */
    private static Context appContext;
    private static Tracker mGaTracker;

    /**
     * The picked image's URI, kept from onActivityResult until the tag dialog calls returnTags.
     */
    private Uri picked_uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        appContext = getApplicationContext();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        disp_w = metrics.widthPixels;
        // A new queue and a new image cache replace the statics each time the activity is created.
        mQueue = Volley.newRequestQueue(appContext);
        mLruCache = new LruCacheSample();
        my_id = LoginUtil.getUserID(appContext);

        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Search_Fragment.class.getSimpleName(), null);
            }
        });
        // Only on a fresh start; on recreation the fragment manager restores the fragments added
        // earlier.
        if (savedInstanceState == null) {
            // With no stored id, the account request and the intro start together, and neither
            // waits for the other.
            if (my_id == 0) {
                signUp();
                showIntro();
            } else {
                showHome();
            }
        }
    }

    /**
     * The tracker is built lazily on first use and then shared.
     */
    public static Tracker getGaTracker() {
        if (mGaTracker == null) {
            mGaTracker = GoogleAnalytics.getInstance(appContext).getTracker(GA_TRACKING_ID);
        }
        return mGaTracker;
    }

    private void signUp() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // Posts with no parameters and reads user_id from the reply; a parse error
                    // gives 0, which onPostExecute treats as failure.
                    return new JSONObject(HttpJsonUtil.Post("http://m.stampsite.example/users.json"))
                            .getInt("user_id");
                } catch (JSONException e) {
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer user_id) {
                if (user_id == 0) {
                    showToast(R.drawable.stamp347, R.string.network_disconection_message);
                } else {
                    // The new id goes into the static and is committed to default preferences
                    // under 'userid'.
                    my_id = user_id;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                    editor.putInt("userid", user_id);
                    editor.commit();
                }
            }
        }.execute();
    }

    private void showIntro() {
        // final so that the click listener can read the current page.
        final ViewPager pager = (ViewPager) findViewById(R.id.intro_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                case 0:
                    return new Intro_Page1();
                case 1:
                    return new Intro_Page2();
                default:
                    return new Intro_Page3();
                }
            }

            @Override
            public int getCount() {
                // Three pages: positions 0 and 1 get their own classes, and the default case
                // serves position 2.
                return 3;
            }
        });
        findViewById(R.id.intro).setVisibility(View.VISIBLE);
        findViewById(R.id.intro_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On pages 0 and 1 the button advances; on page 2 it opens the profile dialog
                // instead.
                if (pager.getCurrentItem() < 2) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    showProfileDialog();
                }
            }
        });
    }

    private void showProfileDialog() {
        Bundle args = new Bundle();
        // Prefills the dialog with the saved name (empty if none) and, when the file exists in
        // app-private storage, the saved icon.
        args.putString(Dialog_Change_Profile.USERNAME_KEY,
                PreferenceManager.getDefaultSharedPreferences(this).getString(MYNAME_KEY, ""));
        try {
            InputStream is = openFileInput(PROFILE_FILE_NAME);
            // decodeStream gives null for a file it cannot decode, and that null goes into the
            // arguments.
            args.putParcelable(Dialog_Change_Profile.USERICON_KEY, BitmapFactory.decodeStream(is));
        } catch (FileNotFoundException e) {
            // no icon saved yet
        }
        Dialog_Change_Profile dialog = new Dialog_Change_Profile();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onProfileChanged() {
        // Hides the intro overlay before the home is added.
        findViewById(R.id.intro).setVisibility(View.GONE);
        showHome();
    }

    private void showHome() {
        // commitAllowingStateLoss does not throw if the activity's state has already been saved,
        // but then the commit can be lost if the activity is recreated.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new Home_Main()).commitAllowingStateLoss();
        loadMyAlbums();
    }

    private void loadMyAlbums() {
        // Volley delivers the response on the main thread, so the shared lists are rebuilt there
        // without locking. There is no error listener, so a failed request leaves the lists as
        // they were.
        mQueue.add(new JsonObjectRequest(Request.Method.GET,
                "http://m.photoapp.example/albums.json?page=0&kawaii_num=1&user_id=" + my_id, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray albumJA = response.getJSONArray("albums");
                            // Cleared only after the albums array was found, so a reply without it
                            // keeps the previous lists.
                            myAlbumList.clear();
                            albumNameMap.clear();
                            for (int i = 0; i < albumJA.length(); i++) {
                                JSONObject jo = albumJA.getJSONObject(i);
                                JSONArray kawaiis = jo.getJSONArray("kawaiis");
                                // The thumbnail is the first kawaii's url: kawaiis [{url: a},
                                // {url: b}] give a, and an empty array gives an empty string.
                                String url = kawaiis.length() == 0 ? "" : kawaiis.getJSONObject(0).getString("url");
                                myAlbumList.add(new AlbumData(jo.getString("id"), jo.getString("name"), url));
                                albumNameMap.put(jo.getString("id"), jo.getString("name"));
                            }
                        } catch (JSONException e) {
                            // keeps the albums loaded before
                        }
                    }
                }, null));
    }

    /**
     * Opens a page over the current one; Back returns to it. Pages are hidden, not replaced, so the
     * home's pager keeps its views.
     */
    public void changePage(String name, BasicNameValuePair pair) {
        Fragment fragment;
        // Only Tag_Main and Search_Fragment are handled, and any other name returns with no
        // change. For Tag_Main the pair becomes the single argument, so pair must be non-null
        // there; the search button passes null.
        if (Tag_Main.class.getSimpleName().equals(name)) {
            fragment = new Tag_Main();
            Bundle args = new Bundle();
            args.putString(pair.getName(), pair.getValue());
            fragment.setArguments(args);
        } else if (Search_Fragment.class.getSimpleName().equals(name)) {
            fragment = new Search_Fragment();
        } else {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Hides the container's most recently added fragment and adds the new one on top. On Back
        // the back stack entry removes it and shows the hidden page again, with the last two
        // animations.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.page_left_in, R.anim.page_out, R.anim.page_in, R.anim.page_right_out)
                .hide(fm.findFragmentById(R.id.container))
                .add(R.id.container, fragment)
                .addToBackStack(name)
                .commit();
    }

    @Override
    public void showToast(int drawableId, int errorMsgId) {
        Utility.showToast(this, drawableId, errorMsgId);
    }

    @Override
    public void upload_from_album() {
        // Asks an image picker for a photo; the choice comes back through onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_REQUESTCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or another request code does nothing.
        if (requestCode == PICK_REQUESTCODE && resultCode == RESULT_OK) {
            picked_uri = data.getData();
            new Dialog_createTag().show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void returnTags(String[] tags) {
        // Sends the picked URI, the tags joined by commas (tags {a, b} become 'a,b') and
        // WHERE_FROM 2. This activity stays open underneath.
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("UPLOAD_KEY", picked_uri);
        intent.putExtra("TAG_KEY", TextUtils.join(",", tags));
        intent.putExtra("WHERE_FROM", 2);
        startActivity(intent);
        overridePendingTransition(R.anim.page_left_in, R.anim.page_out);
    }
}
