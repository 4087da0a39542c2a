/*
 * Shows a grid of items from a JSON endpoint, loaded 21 per page through the Volley queue held by
 * MainActivity. The first onCreateView starts page 0, taking the URL and the empty-state picture
 * and text from the arguments when given. listUpdate sends the request, retrieveJson appends
 * parsed items to list, and the response handler attaches the adapter and scroll listener after
 * page 0 or notifies the adapter after later pages. The busy and end_flg flags keep one request
 * out at a time and stop paging after a short page, and onDestroy nulls list so late responses are
 * ignored.
 */
package net.jaldalia.stampin.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import net.jaldalia.stampin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Prof_List extends Fragment {

	private ArrayList<ItemBean> list;
	private Home_Adapter adapter;
	private GridView itemList;
	private ImageView loadView;
	private View root;

	/**
	 * True while a request is out; the scroll listener starts no new page meanwhile.
	 */
	private boolean busy = false;
	/**
	 * Set once a page returns fewer than 21 items.
	 */
	private boolean end_flg = false;
	/**
	 * Default feed when no arguments are given; listUpdate appends "&page=N", so a URL passed
	 * under URL_KEY must already carry a query string, as this one does.
	 */
	private String list_url = "http://m.photoapp.example/users/" + MainActivity.my_id + ".json?no_comments=1";

	/**
	 * Argument keys read in onCreateView: EMPTY_TEXT and EMPTY_IMAGE fill the empty state, and
	 * URL_KEY replaces list_url.
	 */
	static final String EMPTY_TEXT = "EMPTY_TEXT";
	static final String EMPTY_IMAGE = "EMPTY_IMAGE";
	static final String URL_KEY = "url_key";
	static final String LIST_TYPE_KEY = "LIST_TYPE";
	static final String UPLOADS = "uploads";
	static final String COLLECTION = "collection";
	static final String PROFILE = "profile";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.prof_list, container, false);

		// load画像
		loadView = (ImageView) root.findViewById(R.id.load_image);
		// The tag records whether showLoadImage has already pinned the spinner to the bottom; it
		// must hold a Boolean before showLoadImage runs, since that method casts it.
		loadView.setTag(false);

		itemList = (GridView) root.findViewById(R.id.itemList);

		// list survives view recreation, so only the first onCreateView fetches; later ones
		// reattach the kept adapter and scroll listener.
		if (list == null) {
			list = new ArrayList<ItemBean>();
			adapter = new Home_Adapter(this.getActivity(), list);
			Bundle args = getArguments();
			if (args != null) {
				list_url = args.getString(URL_KEY);
				ImageView emptyImage = (ImageView) root
						.findViewById(R.id.empty_image);
				int empty_image_id = args.getInt(EMPTY_IMAGE);
				emptyImage.setImageResource(empty_image_id);
				TextView emptyText = (TextView) root.findViewById(R.id.empty_text);
				String empty_message = args.getString(EMPTY_TEXT);
				emptyText.setText(empty_message);
			}
			listUpdate(0);
		} else {
			if (list.size() == 0) {
				setEmptyView();
			}
			itemList.setAdapter(adapter);
			itemList.setOnScrollListener(scrollListener);
		}
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A null list makes listUpdate's response handler return at once for a request still in
		// flight.
		list = null;
		adapter = null;
		itemList = null;
	}

	private void listUpdate(final int page) {
		showLoadImage(true);
		busy = true;

		final JsonObjectRequest jor = new JsonObjectRequest(
				Request.Method.GET, list_url + "&page=" + page,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (list == null) {
							// The fragment was destroyed before the response came.
							return;
						}
						try {
							retrieveJson(response);
						} catch (JSONException e) {
							// 空の場合の表示はfinallyで行う
						} finally {
							if(list == null || list.isEmpty()){
								setEmptyView();
							}
						}
						showLoadImage(false);
						busy = false;
						if (itemList != null && Prof_List.this.getActivity() != null) {
							if (page == 0) {
								listAppearAnimation();
								// The scroll listener is attached only here, after page 0 has
								// arrived, so paging cannot start before the first result.
								itemList.setAdapter(adapter);
								itemList.setOnScrollListener(scrollListener);
							} else if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						 // On error the spinner stops and the next scroll asks for the page again.
						 showLoadImage(false);
						 busy = false;
						 setEmptyView();
					}
				});

		MainActivity.mQueue.add(jor);
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// The last item
			if (!end_flg && !busy && totalItemCount - firstVisibleItem < 21) {
				// Requests the next page once fewer than 21 items remain from the first visible
				// one; with 21 items loaded, page = 21/21 = 1, the one after page 0.
				int page = totalItemCount / 21;
				listUpdate(page);
			}

			if (busy && (firstVisibleItem + visibleItemCount) == totalItemCount) {
				showLoadImage(true);
			}
		}
	};

	private void retrieveJson(JSONObject response) throws JSONException {

		// コレクション情報のJSON取得
		JSONArray item_array = response.getJSONArray("items");

		// A page shorter than 21 items is the last one.
		if (item_array.length() < 21) {
			end_flg = true;
		}

		// A JSONException on any item leaves the earlier items of this page in list, and the
		// caller shows what it has.
		for (int i = 0; i < item_array.length(); i++) {
			JSONObject item_info = item_array.getJSONObject(i);

			ItemBean item = new ItemBean();

			item.setItemId(item_info.getInt("id"));
			item.setImageUrl(item_info.getString("url"));
			// The color field becomes the item's text.
			item.setText(item_info.getString("color"));

			list.add(item);
		}
	}

	private void showLoadImage(boolean status) {
		if (status) {
			loadView.setBackgroundResource(R.drawable.load_anim1);
			AnimationDrawable load_animation = (AnimationDrawable) loadView
					.getBackground();
			load_animation.start();
			// The bottom rule is added only the first time the spinner shows; after that the tag
			// stays true.
			if (!(Boolean) loadView.getTag()) {
				loadView.setTag(true);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadView
						.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				loadView.setLayoutParams(lp);
			}
		} else {
			// Hiding only removes the animation drawable; the view keeps its place.
			loadView.setBackgroundDrawable(null);
		}
	}

	private void listAppearAnimation() {

		if (getActivity() != null) {
			// itemList may have been nulled by onDestroy, so it is looked up again from root.
			if (itemList == null) {
				itemList = (GridView) root.findViewById(R.id.itemList);
			}
			Animation list_appear = AnimationUtils.loadAnimation(
					getActivity().getApplicationContext(),
					R.anim.list_item_appear);
			itemList.startAnimation(list_appear);
		}
	}
	
	private void setEmptyView(){
		RelativeLayout emptyView = (RelativeLayout) root
				.findViewById(R.id.empty_view);
		if (itemList == null) {
			itemList = (GridView) root.findViewById(R.id.itemList);
		}
		itemList.setEmptyView(emptyView);
	}

}
