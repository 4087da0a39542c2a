/*
 * Shows one item. It first shows the thumbnail passed in the intent, then loadItem fetches the
 * item's JSON and full picture on a worker thread and fills in the title, tags, kawaii count,
 * poster name and icon. The fields set by that load (item_url, item_title, poster_id, item_image)
 * are read later by the click handler and by the dialog callback methods, so those callbacks can
 * run before the load finishes or after it fails. Several of them therefore check for values that
 * are still unset.
 */
package net.jaldalia.stampin.ui;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.CameraUtil;
import net.jaldalia.stampin.util.FBLoginActivity;
import net.jaldalia.stampin.util.HttpJsonUtil;
import net.jaldalia.stampin.util.RoadImageUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 写真詳細ページ: 写真, タイトル, タグ, カワイイ数, 投稿者. カワイイでアルバムへ, メニュー, 保存
 */
public class DetailActivity extends FragmentActivity implements View.OnClickListener,
		Dialog_KawaiiButton_Guide.KawaiiButtonCallback, Dialog_Collection.ToAlbumPageListener,
		Dialog_Detail_Menu.DetailImageListener {

	/**
	 * Intent extra names read in onCreate: the item id as an int (0 when absent) and an optional
	 * thumbnail Bitmap parceled into the intent.
	 */
	static final String ITEM_KEY = "ITEM_KEY";
	static final String ITEM_IMAGE_KEY = "ITEM_IMAGE_KEY";
	/**
	 * Default-preferences flag that becomes true once the kawaii guide has been shown, so the
	 * guide appears only on the first detail page ever opened.
	 */
	static final String KAWAII_GUIDE_KEY = "KAWAII_GUIDE_SHOWN";

	private int item_id;
	private String item_url;
	/**
	 * Empty until the item loads; postToFacebook uses it as the caption either way.
	 */
	private String item_title = "";
	private String poster_id;
	/**
	 * Bitmap used by wallpaper, share and save. It holds the intent thumbnail at first, is
	 * replaced by the full picture when decoding succeeds, and stays null if neither arrives.
	 */
	private Bitmap item_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_page);
		// A missing extra gives 0, and loadItem then requests item 0.
		item_id = getIntent().getIntExtra(ITEM_KEY, 0);
		Bitmap thumbnail = getIntent().getParcelableExtra(ITEM_IMAGE_KEY);
		if (thumbnail != null) {//一覧で表示済みのサムネイルをすぐ出す
			item_image = thumbnail;
			((ImageView) findViewById(R.id.detail_image)).setImageBitmap(thumbnail);
		}
		findViewById(R.id.detail_kawaii_button).setOnClickListener(this);
		findViewById(R.id.detail_menu_button).setOnClickListener(this);
		findViewById(R.id.detail_save_button).setOnClickListener(this);
		findViewById(R.id.detail_user).setOnClickListener(this);
		// Runs after the listeners are set, so taps before the load returns see poster_id still
		// null and item_image as the thumbnail or null.
		loadItem();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (!pref.getBoolean(KAWAII_GUIDE_KEY, false)) {//初回だけカワイイボタンの案内
			// The flag is committed synchronously before the dialog is shown, so a later detail
			// page skips the guide even if this one is closed at once.
			pref.edit().putBoolean(KAWAII_GUIDE_KEY, true).commit();
			new Dialog_KawaiiButton_Guide().show(getSupportFragmentManager(), null);
		}
	}

	/**
	 * Fetches the item JSON for the signed-in user. On the worker thread it also decodes the full
	 * picture and resolves the poster's icon URL, and onPostExecute then fills the views on the UI
	 * thread. The anonymous task's two fields carry those results from one method to the other.
	 */
	private void loadItem() {
		new AsyncTask<Void, Void, JSONObject>() {
			// Starts empty so that the icon step is skipped when no URL is found.
			private String userUrlString = "";
			private Bitmap picture;

			@Override
			protected JSONObject doInBackground(Void... params) {
				String json = HttpJsonUtil.Get("http://m.photo-gallery.example/items/" + item_id + ".json?user_id=" + MainActivity.my_id);
				try {
					JSONObject itemJO = new JSONObject(json).getJSONObject("item");
					RoadImageUtil roadImageUtil = new RoadImageUtil();
					String url = itemJO.getString("url");
					// Passes the screen width and the width that getOptions reports for the same
					// URL; the resulting size is decided inside RoadImageUtil.
					picture = roadImageUtil.decodeBmpFromUrl(url, MainActivity.disp_w, roadImageUtil.getOptions(url).outWidth);
					userUrlString = itemJO.getJSONObject("user").getString("url");
					if (userUrlString.startsWith(MainList.FACEBOOK_PREFIX)) {//Facebookのアイコンは転送先を読む
						try {
							HttpURLConnection urlConnection = (HttpURLConnection) new URL(userUrlString).openConnection();
							// With redirects off, the first response's Location header holds the
							// icon's real address instead of the connection following it to the
							// image.
							urlConnection.setInstanceFollowRedirects(false);
							String location = urlConnection.getHeaderField("Location");
							// A missing Location header, or an I/O error below, leaves an empty
							// URL, which onPostExecute treats as no icon.
							userUrlString = (location == null) ? "" : location;
						} catch (IOException e) {
							userUrlString = "";
						}
					}
					// Returned even when the icon lookup failed; only a JSON error makes the task
					// return null.
					return itemJO;
				} catch (JSONException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject itemJO) {
				// null means the item JSON could not be read. No views are filled, and the
				// thumbnail, if any, stays shown.
				if (itemJO == null) {
					showToast(R.drawable.stamp347, R.string.network_disconection_message);
					return;
				}
				// A JSON error partway through keeps the fields and views already set and skips
				// the rest, but the picture and icon steps below still run.
				try {
					item_url = itemJO.getString("url");
					item_title = itemJO.getString("title");
					JSONArray tagJA = itemJO.getJSONArray("tags");
					// Each tag becomes '#tag ' and the trailing space is trimmed: tags [cat, dog]
					// show as '#cat #dog', and no tags show an empty line.
					StringBuilder tags = new StringBuilder();
					for (int i = 0; i < tagJA.length(); i++) {
						tags.append('#').append(tagJA.getString(i)).append(' ');
					}
					JSONObject userJO = itemJO.getJSONObject("user");
					// Once set, this enables the user row in onClick.
					poster_id = userJO.getString("user_id");
					((TextView) findViewById(R.id.detail_title)).setText(item_title);
					((TextView) findViewById(R.id.detail_tags)).setText(tags.toString().trim());
					((TextView) findViewById(R.id.detail_kawaii_num)).setText(getString(R.string.detail_kawaii_num, itemJO.getInt("kawaii_num")));
					((TextView) findViewById(R.id.detail_user_name)).setText(userJO.getString("name"));
				} catch (JSONException e) {
					showToast(R.drawable.stamp347, R.string.network_disconection_message);
				}
				// picture is null when decoding failed; the thumbnail then stays both on screen
				// and in item_image.
				if (picture != null) {
					item_image = picture;
					((ImageView) findViewById(R.id.detail_image)).setImageBitmap(picture);
				}
				ImageView userImageView = (ImageView) findViewById(R.id.detail_user_image);
				// A cached icon is shown at once; otherwise a non-empty URL starts a download.
				Bitmap userImage = BitmapCache.getBitmap(userUrlString);
				if (userImage != null) {
					userImageView.setImageBitmap(userImage);
				} else if (!userUrlString.isEmpty()) {
					// The view is tagged with the URL it should show before UserImageRoadTask is
					// given the view.
					userImageView.setTag(userUrlString);
					new RoadImageUtil().new UserImageRoadTask(userImageView).execute(userUrlString);
				}
			}
		}.execute();
	}

	/**
	 * Dispatches by view id. A tap on the user row opens the poster's profile only after loadItem
	 * has set poster_id; before that it does nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.detail_kawaii_button) {
			onKawaiiClick();
		} else if (v.getId() == R.id.detail_menu_button) {
			new Dialog_Detail_Menu().show(getSupportFragmentManager(), null);
		} else if (v.getId() == R.id.detail_save_button) {
			saveImage();
		} else if (v.getId() == R.id.detail_user && poster_id != null) {
			Intent intent = new Intent(this, ProfActivity.class);
			intent.putExtra(ProfActivity.USERID_KEY, poster_id);
			startActivity(intent);
			overridePendingTransition(R.anim.page_left_in, R.anim.page_out);
		}
	}

	@Override
	public void onKawaiiClick() {
		// item_url is still null if loadItem has not succeeded, and it is passed on as it is.
		Dialog_Collection.newInstance(this, String.valueOf(item_id), item_url).show(getSupportFragmentManager(), null);
	}

	/**
	 * Opens the album's item list with CONTENT_TYPE 1. The title is looked up in
	 * MainActivity.albumNameMap and is null for an album that is not in that map.
	 */
	@Override
	public void showToAlbumView(String album_id) {
		Intent intent = new Intent(this, ItemListActivity.class);
		intent.putExtra("CONTENT_TYPE", 1);
		intent.putExtra("ITEM_PARAMETER", album_id);
		intent.putExtra("TYTLE_KEY", MainActivity.albumNameMap.get(album_id));
		startActivity(intent);
		overridePendingTransition(R.anim.page_left_in, R.anim.page_out);
	}

	@Override
	public void changeCoverImage() {
		// PUTs cover_item_id as a multipart form to the signed-in user's record, then reads the
		// whole reply and parses its status field.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				HttpClient httpClient = new DefaultHttpClient();
				HttpPut put = new HttpPut("http://m.stampsite.example/users/" + MainActivity.my_id + ".json");
				MultipartEntity entity = new MultipartEntity();
				try {
					entity.addPart("cover_item_id", new StringBody(String.valueOf(item_id)));
					put.setEntity(entity);
					HttpResponse response = httpClient.execute(put);
					// Any status other than 200 counts as failure without reading the body.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						return false;
					}
					InputStream objStream = response.getEntity().getContent();
					BufferedReader objBuf = new BufferedReader(new InputStreamReader(objStream), 8192);
					StringBuilder objJson = new StringBuilder();
					String sLine;
					while ((sLine = objBuf.readLine()) != null)
						objJson.append(sLine);
					objStream.close();
					// Boolean.valueOf gives true only for the string 'true' in any letter case.
					// Any other status gives false, and a missing field fails via JSONException.
					return Boolean.valueOf(new JSONObject(objJson.toString()).getString("status"));
				} catch (Exception e) {
					// Every exception (encoding, network, read or JSON) becomes false, so
					// onPostExecute always unboxes a non-null Boolean.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) showToast(R.drawable.stamp341, R.string.detail_cover_success);
				else showToast(R.drawable.stamp347, R.string.detail_cover_failed);
			}
		}.execute();
	}

	@Override
	public void changeWallPaper() {
		try {
			// Throwing here lets a missing picture reach the same failure toast as a
			// WallpaperManager error.
			if (item_image == null) throw new IOException("no picture yet");
			WallpaperManager.getInstance(this).setBitmap(item_image);
			showToast(R.drawable.stamp345, R.string.detail_wall_success);
		} catch (IOException e) {
			showToast(R.drawable.stamp347, R.string.detail_wall_failed);
		}
	}

	@Override
	public void postToFacebook() {
		Session session = Session.getActiveSession();
		// Posts only through an open Facebook session; the caption is item_title, which is empty
		// if the item never loaded.
		if (session != null && session.isOpened()) {
			if (item_image == null) {
				showToast(R.drawable.stamp347, R.string.detail_share_failed);
			} else {
				session.postPhoto(item_image, item_title);
				showToast(R.drawable.stamp342, R.string.detail_share_success);
			}
		} else {//未ログインならログイン画面へ
			startActivity(new Intent(getApplicationContext(), FBLoginActivity.class));
		}
	}

	@Override
	public void saveImage() {
		// Writes item_image as a quality-100 JPEG into a new file from CameraUtil. A missing
		// picture or a null file location shows the failure toast instead.
		File file = CameraUtil.getOutputMediaFile();
		if (item_image == null || file == null) {
			showToast(R.drawable.stamp347, R.string.detail_save_failed);
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			item_image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			// Registration runs after the stream is closed, so the media scanner sees the finished
			// file.
			CameraUtil.registerToMediaScanner(getApplicationContext(), file);
			showToast(R.drawable.stamp346, R.string.detail_save_success);
		} catch (IOException e) {
			showToast(R.drawable.stamp347, R.string.detail_save_failed);
		}
	}

	/**
	 * Shows a toast with a stamp image and a message; every result on this page is reported this
	 * way.
	 */
	private void showToast(int image_resId, int str_id) {
		Utility.showToast(this, image_resId, str_id);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// page_in and page_right_out play the reverse of the page_left_in and page_out pair used
		// when pages open.
		overridePendingTransition(R.anim.page_in, R.anim.page_right_out);
	}
}
