/*
 * Shows the page of the user named by the USERID_KEY extra: a five-tab pager whose fragments get
 * their arguments in getItem, and a header that initUserInfo fills from the user's JSON. The
 * header task resolves a Facebook icon redirect on the worker thread. It then shows the icon from
 * BitmapCache or starts a download.
 */
package net.jaldalia.stampin.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.HttpJsonUtil;
import net.jaldalia.stampin.util.RoadImageUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's page: name and icon over a pager of the profile, uploads, albums, following and followers.
 */
public class ProfActivity extends FragmentActivity {
	public static final String USERID_KEY = "USERID_KEY";

	/**
	 * Titles in tab order; the array's length is the page count, so getItem's positions 0 to 4
	 * follow it.
	 */
	private static final int[] PAGE_TITLES = { R.string.prof_tab_profile, R.string.prof_tab_uploads,
			R.string.prof_tab_albums, R.string.prof_tab_following, R.string.prof_tab_followers };

	private String user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prof_activity);
		user_id = getIntent().getStringExtra(USERID_KEY);

		ViewPager pager = (ViewPager) findViewById(R.id.prof_pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				Fragment fragment;
				Bundle args = new Bundle();
				// 0 is the profile, 1 the user's uploads with their empty text and image, 2 the
				// albums, 3 following and 4 followers. Positions 3 and 4 share FollowList and
				// differ only in FLG_KEY.
				switch (position) {
				case 0:
					// Returned directly, so this page gets no arguments.
					return new Prof_Page1();
				case 1:
					fragment = new Prof_List();
					args.putString(Prof_List.URL_KEY, "http://m.photoapp.example/users/" + user_id + ".json?no_comments=1");
					args.putString(Prof_List.EMPTY_TEXT, getString(R.string.prof_no_uploads));
					args.putInt(Prof_List.EMPTY_IMAGE, R.drawable.stamp347);
					break;
				case 2:
					fragment = new Prof_Collection();
					args.putString(Prof_Collection.USERID_KEY, user_id);
					break;
				default:
					fragment = new FollowList();
					args.putString(FollowList.USERID_KEY, user_id);
					args.putString(FollowList.FLG_KEY, position == 3 ? FollowList.FOLLOWING : FollowList.FOLLOWER);
				}
				fragment.setArguments(args);
				return fragment;
			}

			@Override
			public int getCount() {
				return PAGE_TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(PAGE_TITLES[position]);
			}
		});

		initUserInfo();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.page_in, R.anim.page_right_out);
	}

	private void initUserInfo() {
		// The user JSON URL reaches doInBackground as the task's only parameter.
		new AsyncTask<String, Void, JSONObject>() {
			// Empty until the user JSON has been read.
			private String userUrlString = "";

			@Override
			protected JSONObject doInBackground(String... url) {
				try {
					// Any JSON or I/O failure, including one in the redirect lookup, returns null
					// and leaves the header unfilled.
					JSONObject userJO = new JSONObject(HttpJsonUtil.Get(url[0])).getJSONObject("user");
					userUrlString = userJO.getString("url");
					// Facebook icons redirect to https, which HttpURLConnection does not follow from http.
					if (userUrlString.startsWith("http://graph.facebook.com/")) {
						HttpURLConnection urlConnection = (HttpURLConnection) new URL(userUrlString).openConnection();
						urlConnection.setInstanceFollowRedirects(false);
						String location = urlConnection.getHeaderField("Location");
						// A missing Location header leaves an empty URL.
						userUrlString = location == null ? "" : location;
					}
					return userJO;
				} catch (JSONException e) {
				} catch (IOException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject userJO) {
				if (userJO == null) {
					// A null result shows a plain Toast, and the name and icon stay blank.
					Toast.makeText(getApplicationContext(), R.string.network_disconection_message, Toast.LENGTH_SHORT).show();
					return;
				}
				((TextView) findViewById(R.id.prof_user_name)).setText(userJO.optString("name"));

				ImageView userImageView = (ImageView) findViewById(R.id.prof_user_image);
				Bitmap userImage = BitmapCache.getBitmap(userUrlString);
				if (userImage != null) {
					userImageView.setImageBitmap(userImage);
				} else {
					// On a cache miss the view is tagged with the URL it should show, and
					// UserImageRoadTask is started with that URL.
					userImageView.setTag(userUrlString);
					RoadImageUtil.UserImageRoadTask task = new RoadImageUtil().new UserImageRoadTask(userImageView);
					task.execute(userUrlString);
				}
			}
		}.execute("http://m.photoapp.example/users/" + user_id + ".json");
	}
}
