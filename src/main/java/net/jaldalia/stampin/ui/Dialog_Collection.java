/*
 * Shows a bottom-anchored panel listing the user's albums so an item can be added to one of them,
 * or to a new album created from a title prompt. At creation it asks the server whether the item
 * is already in an album. If it is, it reveals a caution view and makes the whole panel open that
 * album's item list. Album thumbnails are loaded asynchronously through BitmapCache, and each
 * row's image view is tagged with its URL so late results do not land on recycled rows. The
 * callback is held in a static field set by newInstance.
 */
package net.jaldalia.stampin.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.HttpJsonUtil;
import net.jaldalia.stampin.util.RoadImageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Dialog_Collection extends DialogFragment implements OnClickListener, OnItemClickListener {
	static final String ITEMID_KEY = "ITEMID_KEY";
	static final String ITEMURL_KEY = "ITEMURL_KEY";
	
	interface ToAlbumPageListener {
		public void showToAlbumView(String album_id);
	}
	
	/**
	 * Static and assigned only by newInstance, so every instance shares the listener from the
	 * latest newInstance call.
	 */
	private static ToAlbumPageListener mCallback;

	private String item_id;
	private String item_url;

	private LinearLayout parent;
	private ListView listView;
	private AlbumListAdapter adapter;
	
	/**
	 * Use this instead of the constructor. onCreate reads both values from getArguments(), which
	 * is null if no arguments were set.
	 */
	static Dialog_Collection newInstance(ToAlbumPageListener listener, String item_id, String item_url) {
		mCallback = listener;
		Dialog_Collection fragment = new Dialog_Collection();
        Bundle args = new Bundle();
        args.putString(ITEMID_KEY, item_id);
        args.putString(ITEMURL_KEY, item_url);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.item_id = getArguments().getString(ITEMID_KEY);
        this.item_url = getArguments().getString(ITEMURL_KEY);
        // Started before onCreateDialog runs; its result is applied later to parent, which
        // onCreateDialog assigns.
        checkAlreadyAddedInAlbum(item_id);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		
		final Dialog dialog = new Dialog(getActivity(), R.style.CollectionDialog);

		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		// Clearing FLAG_DIM_BEHIND keeps the screen behind the bottom panel at full brightness.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;//背景を暗くしない
		window.setAttributes(wlp);
		dialog.setContentView(R.layout.pin_main);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		parent = (LinearLayout) dialog.findViewById(R.id.pin_parent);

		listView = (ListView)dialog.findViewById(R.id.album_list);
		// The adapter wraps MainActivity.myAlbumList itself, so the rows follow that shared list.
		adapter = new AlbumListAdapter(getActivity(), MainActivity.myAlbumList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		dialog.findViewById(R.id.button_add_album).setOnClickListener(this);
		return dialog;
	}
	
	private void checkAlreadyAddedInAlbum(final String item_id) {
		new AsyncTask<Void, Void, Bundle>() {
			final String STATUS_KEY = "STATUS";
			final String ALBUM_ID_KEY = "ALBUMID";
			
			@Override
			protected Bundle doInBackground(Void... params) {
				Bundle return_values = new Bundle();
				String json = HttpJsonUtil.Get("http://m.photo-board.example/check_kawaii_exist.json?user_id=" + MainActivity.my_id + "&item_id=" + item_id);
				try {
					JSONObject JO = new JSONObject(json);
					return_values.putBoolean(STATUS_KEY, JO.getBoolean("status"));
					return_values.putString(ALBUM_ID_KEY, JO.getString("album_id"));
				} catch (JSONException e) {}
				return return_values;
			}
			
			@Override
			protected void onPostExecute(Bundle return_values) {
				boolean is_already_added = return_values.getBoolean(STATUS_KEY);
				final String album_id = return_values.getString(ALBUM_ID_KEY);
				// Tapping anywhere on the panel opens ItemListActivity with content type 1 for
				// this album, titled from albumNameMap (null if the id is not in the map).
				if(is_already_added){
					parent.findViewById(R.id.caution_view).setVisibility(View.VISIBLE);
					parent.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
														
							Intent intent = new Intent(getActivity(), ItemListActivity.class);
							intent.putExtra("CONTENT_TYPE", 1);
							intent.putExtra("ITEM_PARAMETER", album_id);
							intent.putExtra("TYTLE_KEY", MainActivity.albumNameMap.get(album_id));
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.page_left_in, R.anim.page_out);
						}
					});
				}
			}
			
			
		}.execute();	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AlbumData albumData = adapter.getItem(position);
		// Adds this fragment's item to the tapped album using the current user's id, then closes
		// the panel without waiting for the result.
		Utility.pushItemInAlbum(mCallback, getActivity(), String.valueOf(MainActivity.my_id), albumData.id, item_id);
		dismiss();
	}
	
	@Override
	public void onClick(View v) {
		// Only button_add_album is wired to this listener, so no view-id check is needed.
		final EditText input = new EditText(getActivity().getApplicationContext());
		input.setHint("Album Name");
		input.setTextColor(getResources().getColor(R.color.text_color));
		new AlertDialog.Builder(getActivity()).setTitle("Input Album Title")
					    .setView(input)
					    .setPositiveButton("Create", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String title = input.getText().toString();
							// An empty title only shows a toast. The prompt still closes as the
							// button is pressed, but this panel stays open.
							if(title.isEmpty()){
								Toast.makeText(getActivity(), "Input album title !!",Toast.LENGTH_LONG).show();
							}else{
								Utility.createNewAlbum(mCallback, getActivity(), String.valueOf(MainActivity.my_id), title, true, item_id);
								dismiss();
							}
						}
					    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int whichButton) {
					    		// Canceled.
					    		dialog.dismiss();
					    		}
					    	}).show();
	}

	private class AlbumListAdapter extends ArrayAdapter<AlbumData> {//アルバム一覧のアダプタ
		private LayoutInflater inflater;
		/**
		 * A single options object is shared by every thumbnail decode in this adapter.
		 */
		private BitmapFactory.Options image_opts = new BitmapFactory.Options();
		private final Bitmap default_image;
		
		public AlbumListAdapter(Context context, List<AlbumData> objects) {
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			default_image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			image_opts.inPurgeable = true;
			image_opts.inPreferredConfig = Bitmap.Config.RGB_565;
			// Integer division from the left: with disp_w 720, 300/720 is 0 and 0/2 is 0, which
			// BitmapFactory treats as 1, meaning no downsampling; only displays narrower than 150
			// give a value of 1 or more.
			image_opts.inSampleSize = 300/MainActivity.disp_w/2;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.albumlist_item, parent, false);
				holder = new ViewHolder();			
				holder.imageView = (ImageView) convertView.findViewById(R.id.album_image);
				holder.textView = (TextView) convertView.findViewById(R.id.album_title);				
				convertView.setTag(holder);
			} else {				
				holder = (ViewHolder) convertView.getTag();
				// A recycled row still shows the previous album's thumbnail, so it is reset to the
				// default image while the new one loads.
				holder.imageView.setImageBitmap(default_image);//前のイメージを削除(ROAD）
			}						
			final AlbumData albumData = getItem(position);
			holder.textView.setText(albumData.name);
			Bitmap itemImage = BitmapCache.getBitmap(albumData.thumbnail_url);
			// Must be set before the task is created, because the task constructor copies this tag
			// as its identity.
			holder.imageView.setTag(albumData.thumbnail_url);
			
			if (itemImage != null) {
				holder.imageView.setImageBitmap(itemImage);
			} else {
				// If the executor refuses the task, the row simply keeps its current image.
				try{
					new AlbumImageRoadTask(holder.imageView).execute(albumData.thumbnail_url);
				}catch (RejectedExecutionException e) {
				}
			}						
			return  convertView;
		}
		
		class AlbumImageRoadTask extends AsyncTask<String, Void, Bitmap> {
			private final String itemTag;
			private final ImageView itemImageView;
			
			public AlbumImageRoadTask(ImageView itemImageView) {
				this.itemImageView = itemImageView;
				// The URL captured here is compared with the view's tag in onPostExecute. If the
				// row has since been rebound to another album, the result is dropped.
				itemTag = itemImageView.getTag().toString();
			}
			
			@Override
			protected Bitmap doInBackground(String... urls) {
				final Bitmap itemImage = decodeItemFromUrl(urls[0]);
				// The result is cached under its URL whether or not decoding succeeded.
				BitmapCache.putBitmap(urls[0], itemImage);
				return itemImage;
			}
			
			@Override
			protected void onPostExecute(Bitmap itemImage) {
				/*
				 * ViewHolderパターンをリストビューで使用している場合に重要なこと
				 * ポジション0の画像を取得しに行く→画像をセットする前にスクロールされた
				 * ポジション14の画像を取得しに行く→画像をセットした(ポジション0の画像はもうポジション14に上書きされている)
				 * ポジション0の画像をセットした(本来ならポジション14にポジション0の画像をセットするはずがすでに上書きされている)
				 * のように現状と違う画像がセットされてしまっている！を防ぐためにTagを使っている
				 * 非同期でタスクを行う時は画像の取得の識別のためにURLのフルパスを使うと良い
				 * そのためViewにタグをつけておきAsyncTask側でタグが一致するか比較すれば良い
				 */
				if (itemTag.equals(itemImageView.getTag())) {
					if(itemImage != null)
						itemImageView.setImageBitmap(itemImage);
				}
			}
			
			Bitmap decodeItemFromUrl(final String urlString) {
				Bitmap bitmap = null;
				// Under low memory the whole cache is emptied and no download is tried; the null
				// result leaves the default image on the row.
				if (RoadImageUtil.checkIsMemoryLow()) {
					BitmapCache.clear();
				} else {					
					final InputStream inputStream = RoadImageUtil.getInputStream(urlString);
					if (inputStream != null) {
						bitmap = BitmapFactory.decodeStream(inputStream, null, image_opts);						
						try {
							inputStream.close();
						} catch (IOException e) {
						}
					}
				}
				return bitmap;
			}
		}
		
		class ViewHolder {
			ImageView imageView;
			TextView textView;
		}				
	}	
}
