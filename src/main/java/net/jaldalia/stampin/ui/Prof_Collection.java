/*
 * Shows a user's albums in a pull-to-refresh grid, fetching them ten at a time as JSON on an
 * AsyncTask and loading each album's first picture on a task of its own. onCreateView reads the
 * user id from the arguments and starts page 0. ItemLoadTask fills itemArrayList, builds the
 * adapter after page 0 and only notifies it after later pages. The scroll listener and the load
 * task share the busy and end_flg flags, so one page loads at a time and loading stops once a page
 * returns fewer than ten albums. Tapping an album opens ItemListActivity for it.
 */
package net.jaldalia.stampin.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.HttpJsonUtil;
import net.jaldalia.stampin.util.RoadImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prof_Collection extends Fragment {

	private PullToRefreshGridView gridView;
	private ArrayList<CollectItemBean> itemArrayList = new ArrayList<CollectItemBean>();
	private CollectionAdapter adapter;

	private ImageView loadView;

	/**
	 * Starts true so the scroll listener asks for no page before the first load finishes; after
	 * each load it takes end_flg's value, so it stays true for good once the last page is in.
	 */
	private boolean busy = true;
	/**
	 * Set by ItemLoadTask when a page holds fewer than ten albums; from then on the scroll
	 * listener neither loads more nor shows the spinner.
	 */
	private boolean end_flg = false;

	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.prof_collection_main, container,
				false);

		loadView = (ImageView) root.findViewById(R.id.load_image);

		gridView = (PullToRefreshGridView) root.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.setOnScrollListener(scrollListener);

		Bundle bundle = getArguments();
		// The fragment must be given arguments holding USERID_KEY, since getArguments() is
		// dereferenced without a check; user_id goes into every album request and into the item
		// list launch.
		user_id = bundle.getString(USERID_KEY);

		// The fragment and its albums outlive the view; a recreated view gets the kept adapter.
		if (itemArrayList.isEmpty()) {
			final ItemLoadTask addList = new ItemLoadTask(0);
			addList.execute();
		} else {
			gridView.setAdapter(adapter);
		}
		return root;
	}
	

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			CollectItemBean item = adapter.getItem(position);
			// タイトル取得
			String title = item.title;
			// Opens the album with CONTENT_TYPE 1, the album id as ITEM_PARAMETER, its title under
			// TYTLE_KEY and the profile owner's id.
			final Intent i = new Intent(getActivity(), ItemListActivity.class);
			i.putExtra("CONTENT_TYPE", 1);
			i.putExtra("ITEM_PARAMETER", item.id);
			i.putExtra("TYTLE_KEY", title);
			i.putExtra(USERID_KEY, user_id);
			
			startActivity(i);
		}
	};

	class CollectItemBean {
		String id;
		String title;
		/**
		 * Up to four picture URLs copied from the album's kawaiis array; slots past the count the
		 * server sent stay null, and the grid shows only slot 0.
		 */
		String[] urls = new String[4];
	}

	class CollectViewHolder {
		TextView titleView;
		ImageView mainImageView;
	}

	private class CollectionAdapter extends ArrayAdapter<CollectItemBean> {
		private final LayoutInflater inflater;

		private BitmapFactory.Options image_opts = new BitmapFactory.Options();

		public CollectionAdapter(Context context, List<CollectItemBean> objects) {
			super(context, 0, objects);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			image_opts.inPurgeable = true;
			image_opts.inPreferredConfig = Bitmap.Config.RGB_565;
			// Integer division: a disp_w of 100 gives 300/100 = 3, then 3/2 = 1; any disp_w above
			// 150 gives 0, which BitmapFactory treats like 1, meaning no downsampling.
			image_opts.inSampleSize = (300 / MainActivity.disp_w) / 2;
		}

		/**
		 * バックグラウンドで画像を取得するためのAsyncTask
		 */
		class AlbumImageRoadTask extends AsyncTask<String, Void, Bitmap> {
			private final ImageView itemImageView;
			private final String itemTag;

			public AlbumImageRoadTask(ImageView itemImageView) {
				this.itemImageView = itemImageView;
				// The tag is the picture path that getView set just before creating the task; it
				// is copied now so onPostExecute can tell whether the view was recycled for
				// another album meanwhile.
				this.itemTag = itemImageView.getTag().toString();
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				final Bitmap itemImage = decodeItemFromUrl(params[0]);
				BitmapCache.putBitmap(params[0], itemImage);
				return itemImage;
			}

			@Override
			protected void onPostExecute(Bitmap itemImage) {
				// Skips the result when the view now carries another path, so a late download
				// never overwrites a recycled cell; a null bitmap from low memory or a failed
				// fetch leaves the cell as it is.
				if (itemTag.equals(itemImageView.getTag()) && itemImage != null) {
					itemImageView.setImageBitmap(itemImage);
				}
			}

			/**
			 * Returns null without fetching when memory is low, emptying the bitmap cache at that
			 * point; otherwise decodes the downloaded stream with image_opts and closes it,
			 * ignoring close failures.
			 */
			Bitmap decodeItemFromUrl(String url) {
				Bitmap itemImage = null;
				// memory free check
				if (RoadImageUtil.checkIsMemoryLow()) {
					BitmapCache.clear();
				} else {
					// URLから画像を取得
					InputStream is = RoadImageUtil.getInputStream(url);
					if (is != null) {
						itemImage = BitmapFactory.decodeStream(is, null,
								image_opts);
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
				return itemImage;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CollectViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.prof_collection_item,
						parent, false);
				holder = new CollectViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.title);
				holder.mainImageView = (ImageView) convertView
						.findViewById(R.id.image1);
				convertView.setTag(holder);
			} else {
				holder = (CollectViewHolder) convertView.getTag();
			}

			CollectItemBean item = adapter.getItem(position);
			holder.titleView.setText(item.title);

			String path = item.urls[0];
			if (path != null) {
				Bitmap itemImage = BitmapCache.getBitmap(path);
				// Tagging before the cache check marks the view as belonging to this path, so a
				// task still running for the row this view showed before will not set its picture.
				holder.mainImageView.setTag(path);
				if (itemImage != null) {
					holder.mainImageView.setImageBitmap(itemImage);
				} else if (!RoadImageUtil.checkIsMemoryLow()) {
					try {
						AlbumImageRoadTask albumImageRoadTask = new AlbumImageRoadTask(
								holder.mainImageView);
						// A rejected task is dropped; the picture is tried again the next time
						// this row is bound.
						albumImageRoadTask.execute(path);
					} catch (RejectedExecutionException e) {

					}
				}
			}
			return convertView;
		}

	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// The last item
			if (!busy && totalItemCount - firstVisibleItem < 10) {
				// Loads the next page once fewer than ten items lie from the first visible one to
				// the end; with 10 albums loaded, page = 10/10 = 1, the one after the first
				// request's page 0.
				int page = totalItemCount / 10;
				ItemLoadTask addList = new ItemLoadTask(page);
				try {
					addList.execute();
				} catch (RejectedExecutionException e) {
				}
			}

			// Shows the spinner while a load runs and the bottom row is visible, unless the last
			// page was already reached.
			if (!end_flg && busy
					&& (firstVisibleItem + visibleItemCount) == totalItemCount) {
				loadView.setBackgroundResource(R.drawable.load_anim1);
				AnimationDrawable load_animation = (AnimationDrawable) loadView
						.getBackground();
				load_animation.start();
			}
		}
	};

	private String user_id;

	static String USERID_KEY = "USERID_KEY";

	/**
	 * Fetches one page of albums off the UI thread; parsing fills a private list, and only
	 * onPostExecute, on the UI thread, touches itemArrayList, the adapter and the views.
	 */
	private class ItemLoadTask extends AsyncTask<String, Void, String> {
		private final int page;
		private final ArrayList<CollectItemBean> items = new ArrayList<CollectItemBean>();
		private boolean is_network_connected = true;

		ItemLoadTask(int page) {
			this.page = page;
		}

		protected void onPreExecute() {
			busy = true;

			loadView.setBackgroundResource(R.drawable.load_anim1);
			AnimationDrawable load_animation = (AnimationDrawable) loadView
					.getBackground();
			load_animation.start();
		}

		@Override
		protected String doInBackground(String... params) {

			// URL作成
			final String url = "http://m.photoapp.example/albums.json?page="
					+ page + "&kawaii_num=10&user_id=" + user_id;
			// Json取得
			String json_str = HttpJsonUtil.Get(url);
			try {
				JSONArray albumJA = new JSONObject(json_str)
						.getJSONArray("albums");
				int len = albumJA.length();
				if (len < 10) {
					// Fewer than the ten requested means this is the last page; onPostExecute and
					// the scroll listener read the flag.
					end_flg = true;
				}
				for (int i = 0; i < len; i++) {
					JSONObject itemJO = albumJA.getJSONObject(i);
					CollectItemBean item = new CollectItemBean();
					item.id = itemJO.getString("id");
					item.title = itemJO.getString("name");
					int url_num = itemJO.getInt("kawaii_num");
					// An album with a kawaii_num of 0 keeps all four URL slots null and is shown
					// with no picture.
					if (url_num != 0) {
						JSONArray urlJA = itemJO.getJSONArray("kawaiis");
						int len2 = Math.min(urlJA.length(), 4);
						for (int j = 0; j < len2; j++) {
							JSONObject urlJO = urlJA.getJSONObject(j);
							item.urls[j] = urlJO.getString("url");
						}
					}
					// Kept apart here; onPostExecute adds them to the list the adapter wraps.
					items.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse error stops at the failing album; albums parsed before it are still
				// added by onPostExecute.
				is_network_connected = false;
			}
			return "";
		}

		// 処理が終わったあとに呼び出される
		protected void onPostExecute(String res) {
			itemArrayList.addAll(items);

			// Stops the spinner by dropping its drawable and pins the view to the bottom of the
			// layout for later loads.
			loadView.setBackgroundDrawable(null);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadView
					.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			loadView.setLayoutParams(lp);

			// Only a load that did not reach the end lets scrolling start another one.
			busy = end_flg;

			// When nothing has loaded at all, the layout's empty_view is shown in place of the
			// grid.
			if (itemArrayList.isEmpty()) {
				RelativeLayout emptyView = (RelativeLayout) root
						.findViewById(R.id.empty_view);
				gridView.setEmptyView(emptyView);
				if (!is_network_connected) {
				}
			} else if (page == 0) {
				// The adapter needs a Context, so it is built only while the fragment is attached;
				// later pages just notify it, since it wraps itemArrayList itself.
				if (getActivity() != null) {
					adapter = new CollectionAdapter(getActivity(),
							itemArrayList);
					gridView.setAdapter(adapter);
				}
			} else {
				adapter.notifyDataSetChanged();
			}

		}

	}

}
