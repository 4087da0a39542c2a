/*
 * Shows tutorial items fetched as JSON pages of 20 through the shared Volley queue, appending each
 * page to a list held in the fragment. onCreateView requests page 0 or reattaches existing data.
 * onScroll requests later pages as the end nears, and a tap opens DetailActivity for the item. The
 * busy and end_flg flags gate paging, while the load image's tag records whether its first-load
 * layout change was made.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import net.jaldalia.stampin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home_Movie extends Fragment{
	
    /**
     * Items accumulated across all fetched pages; held by the fragment rather than the view, so a
     * recreated view can reuse them without a new request.
     */
    private ArrayList<ItemBean> list=new ArrayList<ItemBean>();
    private final String list_url="http://m.photo-gallery.example//items.json?tag=tutorial&item_num=20&size=small&no_comments=1";
    /**
     * busy is true while a request is in flight, so onScroll starts no second one; end_flg turns
     * true after a page returns fewer than 20 items and stops further paging.
     */
    private boolean busy=false;
    private boolean end_flg=false;
    private Home_Movie_Adapter adapter;
    private PullToRefreshListView itemList;
    private ImageView loadView;
	
	public Home_Movie() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        View root=inflater.inflate(R.layout.home_movie_main, container, false);
        loadView=(ImageView)root.findViewById(R.id.load_image);
        // The tag holds the Boolean that showLoadImage casts and reads, so it must be set before
        // listUpdate runs.
        loadView.setTag(false);
        itemList=(PullToRefreshListView)root.findViewById(R.id.listView);
        itemList.setOnItemClickListener(itemClickListener);
        // An empty list means nothing has been fetched yet, so page 0 is requested; otherwise the
        // existing adapter and scroll listener are attached to the new view.
        if(list.isEmpty()){
            listUpdate(0);
        }else{
            itemList.setAdapter(adapter);
            itemList.setOnScrollListener(scrollListener);
        }
        return root;
	}
	
    AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Activity activity=getActivity();
            // The list reports positions with one leading row ahead of the adapter's items, so
            // position 1 maps to item 0.
            ItemBean item=adapter.getItem(position-1);
            Intent intent = new Intent(activity.getApplicationContext(), DetailActivity.class);
            Bundle args = new Bundle();
            args.putInt("ITEM_KEY", item.getItemId());
            // Only the item id travels to DetailActivity; the image extra is left null.
            args.putParcelable("ITEM_IMAGE_KEY", null);
            intent.putExtras(args);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.page_left_in,R.anim.page_out);
        }
    };

    private void listUpdate(final int page){
        showLoadImage(true);
        busy = true;

        // The page number is appended to the base query, so page n asks for the n-th block of 20
        // items.
        JsonObjectRequest jsObjRequest= new JsonObjectRequest(Request.Method.GET, list_url+"&page="+page, null, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Items are parsed and appended before the view check below, so a response
                    // that arrives after the view is gone still lands in list.
                    retrieveJson(response);
                } catch (JSONException e) {
                }
                showLoadImage(false);
                busy=false;

                // Once the view or activity is gone, no UI is touched.
                if(itemList==null||getActivity()==null) return;

                // The first page creates the adapter; later pages only grow the list the adapter
                // already wraps, so a change notice is enough.
                if(page==0) {
                    listInitialization();
                }else{
                   if(adapter!=null) adapter.notifyDataSetChanged();
                    loadView.setBackgroundDrawable(null);
                }
            }}, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing busy lets a later scroll request the same page again.
                showLoadImage(false);
                busy=false;
            }}
        );

        MainActivity.mQueue.add(jsObjRequest);
    }

    private void listInitialization(){
        Animation list_appear = AnimationUtils.loadAnimation(getActivity(), R.anim.list_item_appear);
        // The adapter wraps the same list object that retrieveJson appends to, which is why
        // notifyDataSetChanged shows later pages.
        adapter=new Home_Movie_Adapter(getActivity().getApplicationContext(), list);
        itemList.setAdapter(adapter);
        itemList.startAnimation(list_appear);
        itemList.setOnScrollListener(scrollListener);
        itemList.onRefreshComplete();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)loadView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        loadView.setLayoutParams(params);
        loadView.setBackgroundDrawable(null);
    }

    private void retrieveJson(JSONObject response) throws JSONException{
        JSONArray itemJA;
        try{
            // Responses carry their items under items or, failing that, kawaiis; if neither key
            // exists, the exception reaches the caller.
            itemJA = response.getJSONArray("items");
        } catch (JSONException e) {
            itemJA=response.getJSONArray("kawaiis");
        }

        int load_item_num=itemJA.length();
        // A page shorter than the requested 20 is taken as the last one.
        if(load_item_num<20) end_flg=true;
        for(int i=0;i<load_item_num;i++){
            // A missing id, url or title throws and ends the loop, keeping the items already
            // added.
            JSONObject jo=itemJA.getJSONObject(i);
            ItemBean item=new ItemBean();
            item.setItemId(jo.getInt("id"));
            item.setImageUrl(jo.getString("url"));
            item.setText(jo.getString("title"));
            list.add(item);
        }
    }

    AbsListView.OnScrollListener scrollListener=new AbsListView.OnScrollListener(){

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount){
            // load the next page when the end of the list comes near
            if(!end_flg&&!busy&&(totalItemCount-firstVisibleItem)<20){
                // page counts the full 20-row blocks already loaded. For example, totalItemCount
                // 40 requests page 2, and that request starts once fewer than 20 rows remain after
                // the first visible row, for example with firstVisibleItem 21.
                int page=totalItemCount/20;
                listUpdate(page);
            }
            // While a request runs and the last row is on screen, the loading animation is started
            // again.
            if(busy&&(firstVisibleItem+visibleItemCount == totalItemCount)){
                loadView.setBackgroundResource(R.drawable.load_anim1);
                AnimationDrawable loadAnimation = (AnimationDrawable)loadView.getBackground();
                loadAnimation.start();
            }
        }

    };

    private void showLoadImage(boolean status){
        //読み込み画像に切り替え
        if(status){
            loadView.setBackgroundResource(R.drawable.load_anim1);
            AnimationDrawable loadAnimation = (AnimationDrawable)loadView.getBackground();
            loadAnimation.start();
            // First load only: the loader is pinned to the bottom of its parent, and the tag
            // records that this was done.
            if(!(Boolean)loadView.getTag()){
                //一番初めの読み込み
                loadView.setTag(true);
                //paramsのセット
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)loadView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                loadView.setLayoutParams(params);
            }
        }else{  //読み込み無し
            loadView.setBackgroundDrawable(null);
        }
    }

    private class Home_Movie_Adapter extends ArrayAdapter<ItemBean> {
        private final LayoutInflater inflater;
        /**
         * Each adapter owns its own ImageLoader, which fetches through the shared request queue.
         */
        private final ImageLoader mImageLoader = new ImageLoader(MainActivity.mQueue, new LruCacheSample());
        private BitmapFactory.Options image_opts=new BitmapFactory.Options();

        public Home_Movie_Adapter(Context context, List<ItemBean> objects) {
            super(context, 0, objects);
            inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            image_opts.inSampleSize = 1;
            image_opts.inPreferredConfig= Bitmap.Config.RGB_565;
            image_opts.inPurgeable = true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Home_Movie_ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.home_movie_item, parent, false);
                holder = new Home_Movie_ViewHolder();
                holder.itemImage=(ImageView)convertView.findViewById(R.id.item_image);
                holder.title=(TextView)convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (Home_Movie_ViewHolder) convertView.getTag();
                // A reused row drops its old bitmap so it does not show the previous item's image
                // while the new one loads.
                holder.itemImage.setImageBitmap(null);
            }

            ItemBean item = getItem(position);
            holder.title.setText(item.getText());
            // load_0 is shown both while the image loads and when loading fails.
            ImageLoader.ImageListener listener=ImageLoader.getImageListener(holder.itemImage, R.drawable.load_0, R.drawable.load_0);
            mImageLoader.get(item.getImageUrl(), listener);
            return convertView;
        }
        private class Home_Movie_ViewHolder {
            ImageView itemImage;
            TextView title;
        }
    }

}
