/*
 * Wraps the backend calls that several screens share in AsyncTasks. Each POST goes through
 * HttpJsonUtil in doInBackground, and its JSON answer is read there too. Toasts and listener
 * callbacks run in onPostExecute on the main thread. createNewAlbum chains into pushItemInAlbum
 * once the new album id is known, so the album exists before the item goes into it. A successful
 * creation also updates MainActivity's static album list and name map.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.HttpJsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend calls shared by several screens, each off the main thread, and the app's toast.
 */
public class Utility {

	/**
	 * The toast layout: a stamp and a message in the middle of the screen.
	 */
	static void showToast(Activity activity, int image_resId, int str_id) {
		View layout = activity.getLayoutInflater().inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root));
		((ImageView) layout.findViewById(R.id.image)).setImageResource(image_resId);
		((TextView) layout.findViewById(R.id.message)).setText(str_id);
		Toast toast = new Toast(activity.getApplicationContext());
		// Centers the custom view with no offset instead of the default toast position.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Fire-and-forget: the response is dropped and nothing reaches the main thread, so a failed
	 * log goes unnoticed.
	 */
	public static void sendLog(final String user_id, final String path) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				HttpJsonUtil.Post("http://m.stamp-service.example/log_data.json",
						"user_id", user_id,
						"path", path);
				return null;
			}
		}.execute();
	}

	/**
	 * Kawaiis the item into the album, toasts the outcome and, on success, shows the album.
	 */
	public static void pushItemInAlbum(final Dialog_Collection.ToAlbumPageListener listener, final Activity activity,
			final String user_id, final String album_id, final String item_id) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// HttpJsonUtil returns "" on failure, and new JSONObject rejects "" with a
				// JSONException, so network errors end in the catch as false.
				String json = HttpJsonUtil.Post("http://m.photo-board.example/kawaiis.json",
						"user_id", user_id,
						"album_id", album_id,
						"item_id", item_id);
				try {
					// A missing or non-boolean status field also throws and becomes false.
					return new JSONObject(json).getBoolean("status");
				} catch (JSONException e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean is_success) {
				if (is_success) {
					Toast.makeText(activity, R.string.utility_push_success, Toast.LENGTH_SHORT).show();
					// The album opens only after success; on failure the user stays on the current
					// screen with the failed toast.
					listener.showToAlbumView(album_id);
				} else {
					Toast.makeText(activity, R.string.utility_push_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Creates the album, adds it to MainActivity's album list and, when add_item is true, pushes the
	 * item into it.
	 */
	public static void createNewAlbum(final Dialog_Collection.ToAlbumPageListener listener, final Activity activity,
			final String user_id, final String title, final boolean add_item, final String item_id) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String json = HttpJsonUtil.Post("http://m.photo-board.example/albums.json",
						"user_id", user_id,
						"name", title);
				try {
					JSONObject jo = new JSONObject(json);
					// A false status and a parse failure both fall through to null, which
					// onPostExecute treats as failure.
					if (jo.getBoolean("status")) {
						return jo.getString("album_id");
					}
				} catch (JSONException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(String album_id) {
				// A null id means nothing is added locally and no item is pushed.
				if (album_id == null) {
					Toast.makeText(activity, R.string.utility_album_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				// The list and map change only here, after the backend has returned an id; the
				// third AlbumData field is given empty.
				MainActivity.myAlbumList.add(new AlbumData(album_id, title, ""));
				MainActivity.albumNameMap.put(album_id, title);
				// Starts a second AsyncTask from the main thread, whose own toast and callback
				// report the push.
				if (add_item) {
					pushItemInAlbum(listener, activity, user_id, album_id, item_id);
				}
			}
		}.execute();
	}
}
