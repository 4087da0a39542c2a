/*
 * Shows a paged, pull-to-refresh list of the users that a given user follows or is followed by,
 * fetched as JSON pages of up to 20 entries. onCreateView reads the user id and mode from the
 * fragment arguments and starts the first SetList task. Each SetList parses one page in the
 * background, appends it to the shared list on the UI thread, and installs a scroll listener that
 * starts the next page. The fragment fields busy and end_flg are shared by every task: they hold
 * back new page loads and stop the bottom spinner once a short or empty page arrives.
 * FollowAdapter draws each row with a rounded avatar, opens a profile on tap and posts a follow
 * request from the toggle.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.HttpJsonUtil;
import net.jaldalia.stampin.util.RoadImageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowList extends Fragment{
	
	private View root;
	/**
	 * Rows shown by the adapter. It is null before the first onCreateView and again after
	 * onDestroy, and onCreateView uses that to tell a fresh fragment from one whose view is only
	 * being rebuilt.
	 */
	private ArrayList<ItemBean> list;
	private FollowAdapter adapter;
	private PullToRefreshListView itemList;
	private ImageView scroll_load_image;
	private String user_id;
	/**
	 * Taken from the FLG_KEY argument and sent unchanged as the flg query parameter of every page
	 * request.
	 */
	private String flg;
	/**
	 * Set when a SetList starts and cleared only when a full 20-row page arrives; while it is true
	 * the scroll listener starts no further page.
	 */
	private boolean busy;
	/**
	 * Set once a page brings fewer than 20 rows, including zero or a failed fetch; once set it
	 * stays true for the fragment's life and only keeps the bottom spinner from starting.
	 */
	private boolean end_flg;
	
	static final String USERID_KEY = "FOLLOW_USERID";
	static final String FLG_KEY = "FOLLOW_FLG";
	static final String FOLLOWING = "following";
	static final String FOLLOWER = "follower";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.followlist, container, false);
		itemList = (PullToRefreshListView) root.findViewById(R.id.mainList);
		
		// Pull-to-refresh swaps in a fresh list and adapter and reloads page 0 as a first load, so
		// onPostExecute attaches the new adapter and ends the refresh spinner.
		itemList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// The listener can fire when the fragment is detached; getActivity() is then null
            	// and no adapter can be built.
            	if(getActivity() != null){
            	    // 一番上に引っ張っていく動作をすれば更新をかける
	            	list = new ArrayList<ItemBean>();
	            	adapter = new FollowAdapter(getActivity().getApplicationContext() , list);    
	            	SetList initList = new SetList(list, true);
	            	// If the executor rejects the task, the exception is swallowed and this
	            	// refresh is simply dropped.
	            	try{
	            	    initList.execute("http://m.sample-gallery.example/follow_list/" +user_id+ ".json?page=0&user_id="+MainActivity.my_id+"&flg="+flg);
	            	}catch(RejectedExecutionException e){}
            	}
            }
        });
		
        scroll_load_image = (ImageView)root.findViewById(R.id.scroll_load_image);

		// A non-null list means the fragment instance outlived its view, for example on a
		// back-stack return. In that case the existing rows and adapter are reattached instead of
		// fetched again.
		if(list == null){
			list = new ArrayList<ItemBean>();
	        adapter = new FollowAdapter(getActivity().getApplicationContext() ,list);             

	        user_id = getArguments().getString(USERID_KEY);
	        flg = getArguments().getString(FLG_KEY);
			
	        SetList task = new SetList(list, true);
			task.execute("http://m.sample-gallery.example/follow_list/" +user_id+ ".json?page=0&user_id="+MainActivity.my_id+"&flg="+flg);
		}
		else{
            itemList.setAdapter(adapter);
            // This SetList is built only to get its scroll listener and is never executed; the
            // listener still reads the fragment's paging fields, so loading more on scroll keeps
            // working.
            itemList.setOnScrollListener(new SetList(list, false).scrollListener);
		}
		
		return root;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		itemList = null;
		root = null;
		adapter = null;
		list = null;
	}
	
	/**
	 * Loads one page from the URL passed to execute. is_first picks the first-load or refresh path
	 * (large spinner, attach adapter, end refresh) or the append path (notify adapter, stop bottom
	 * spinner). Rows are parsed into the private items buffer off the UI thread and copied into
	 * list only in onPostExecute.
	 */
	private class SetList extends AsyncTask<String, Void, Integer>{
		private final ArrayList<ItemBean> list;
		private final ArrayList<ItemBean> items = new ArrayList<ItemBean>();
        private final boolean is_first;
		private ImageView main_load_image;
		
		public SetList(ArrayList<ItemBean> items, boolean is_first){
			this.list = items;
			this.is_first = is_first;
            // Reads root, so a SetList can be built only after onCreateView has inflated the
            // layout.
            main_load_image = (ImageView)root.findViewById(R.id.main_load_image);
		}
		

		@Override
		protected void onPreExecute(){
			busy = true;
			
		    if(is_first){
	            main_load_image.setBackgroundResource(R.drawable.load_anim1);
	            
	            AnimationDrawable main_load_anim = (AnimationDrawable)main_load_image.getBackground();
	            main_load_anim.start();
		    } 
		}
		
		@Override
		protected Integer doInBackground(String... url) {
			String jsonString = HttpJsonUtil.Get(url[0]);
			int len =0;
			try{
				final String KEY_CONTENTS = "users";
				JSONObject jsonData = new JSONObject(jsonString);
				JSONArray itemArray = jsonData.getJSONArray(KEY_CONTENTS);
				len =  itemArray.length();
				for(int i = 0; i < len; i++){
					JSONObject jo = itemArray.getJSONObject(i);
					ItemBean item = new ItemBean();
					item.setUserId(jo.getString("user_id"));
					item.setUserName(jo.getString("user_name"));
					item.setUserUrl(jo.getString("url"));
					item.setFlg(jo.getBoolean("follow_flg"));
					
				   String userUrlString = jo.getString("url");
                   // For URLs with this prefix, the URL is requested with redirects turned off.
                   // Its Location header, or an empty string when there is none, is stored as the
                   // image URL.
                   if(userUrlString.startsWith("http://graph.facebook.com/")){

                       URL user_url = new URL(jo.getString("url"));
                       HttpURLConnection urlConnection = (HttpURLConnection)user_url.openConnection();
                       urlConnection.setInstanceFollowRedirects(false);
                       if(urlConnection.getHeaderField("Location") == null){
                           userUrlString = "";
                       }else{
                           userUrlString = urlConnection.getHeaderField("Location");
                       }
                   }
                   // Overwrites the URL set a few lines above, so the resolved value is the one
                   // kept.
                   item.setUserUrl(userUrlString);
                   
				   items.add(item);
				}
			}catch(JSONException e){
				e.printStackTrace();
				len = 0;
			}catch(IOException e){
				len = 0;
			}
			return len;
		}
		

		@Override
		protected void onPostExecute(Integer item_num){
			// Zero rows (an empty page, the end of data or a failure) ends paging and clears both
			// spinners. On a first load the adapter is still attached, so the empty view appears.
			if(item_num == 0){
				end_flg = true;
			    main_load_image.setBackgroundDrawable(null);
			    scroll_load_image.setBackgroundDrawable(null);
			    // root is null after onDestroy, when there is no layout left to update.
			    if(root != null){
                    initializeEmptyView();
			    	RelativeLayout emptyView = (RelativeLayout)root.findViewById(R.id.empty_view);
			    	itemList.setEmptyView(emptyView);
			    	if(is_first){
			    		itemList.setAdapter(adapter);
			    		itemList.onRefreshComplete();
			    	}
			    }
				return;
			}
			list.addAll(items);
			
			// 20 is the page size the paging math assumes. When 20 rows arrive, busy is released
			// and the listener may request the next page. When 13 rows arrive, end_flg is set and
			// busy stays true, so no further page is requested.
			if(item_num == 20){ 
				busy = false; //次にスクロールするときの為
			}
			else{
				end_flg = true;
			}
			
		    // After onDestroy itemList is null; the code then falls through to notify the adapter
		    // only if it still exists.
		    if(is_first && itemList != null){ 
	            itemList.setAdapter(adapter);
	            itemList.setOnScrollListener(scrollListener);
	            
	            main_load_image.setBackgroundDrawable(null);
	            itemList.onRefreshComplete();
	            return;
		    }
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
            scroll_load_image.setBackgroundDrawable(null);

		}

		
		//スクロール時に追加でリストを読み込む
		private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Starts the next page when fewer than 20 rows remain past the first visible one.
				// The page index is totalItemCount / 20, so with 40 rows loaded it asks for page
				// 2; this assumes every earlier page was full.
				if(!busy && ((totalItemCount - firstVisibleItem) < 20)){
                    int page = totalItemCount / 20;
					SetList addList = new SetList(list, false);
		            try{
		                addList.execute("http://m.sample-gallery.example/follow_list/" +user_id+ ".json?page=" +page+ "&user_id="+MainActivity.my_id+"&flg="+flg);
		            }catch(RejectedExecutionException e){}
				}

				// Shows the bottom spinner only when the last row is visible, a page is loading
				// and more data is still expected.
				if(busy && (firstVisibleItem + visibleItemCount == totalItemCount) && !end_flg){
		            scroll_load_image.setBackgroundResource(R.drawable.load_anim1);
		            
		            AnimationDrawable loadAnimation  = (AnimationDrawable)scroll_load_image.getBackground();
		            loadAnimation.start();
				}	
			}
		};
	}
	
	/**
	 * Binds each user to a recycled row. The follow toggle shows only for users whose follow_flg
	 * was false.
	 */
	private class FollowAdapter extends ArrayAdapter<ItemBean>{
		private final LayoutInflater inflater;
		final RoadImageUtil roadImageUtil = new RoadImageUtil();
		
	    public FollowAdapter(Context context, List<ItemBean> objects) {
	        super(context, 0, objects);
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	FollowViewHolder holder;
	        if(convertView == null){
	            convertView = inflater.inflate(R.layout.followlist_item, parent, false);
	            convertView.setOnClickListener(userClickListener);
	            holder = new FollowViewHolder();
	            holder.user_image = (ImageView)convertView.findViewById(R.id.user_image);
	            holder.user_name = (TextView)convertView.findViewById(R.id.user_name);
	            holder.follow_button = (ToggleButton)convertView.findViewById(R.id.follow_button);
	            
	            convertView.setTag(holder);
	        }
	        else{	
	        	holder = (FollowViewHolder)convertView.getTag();
	            holder.user_image.setImageResource(R.drawable.user_null);
	            holder.follow_button.setOnCheckedChangeListener(null);
	            holder.follow_button.setVisibility(View.VISIBLE);
                holder.follow_button.setChecked(false);
	        }
	        
            ItemBean item = getItem(position);
            // The user id is stored under its own tag key, apart from the holder tag, so
            // userClickListener can read it.
            convertView.setTag(R.integer.user_id_key,item.getUserId());

            Bitmap userImage = BitmapCache.getBitmap(item.getUserUrl());
            // The image view's tag records which URL it should show. UserImageRoadTask compares
            // against it and drops a late result for a row that has since been reused.
            holder.user_image.setTag(item.getUserUrl());
            if(userImage != null){
                holder.user_image.setImageBitmap(userImage);
            }else if(!RoadImageUtil.checkIsMemoryLow()){
                try{
                    holder.user_image.setTag(item.getUserUrl());  
                    UserImageRoadTask task = new UserImageRoadTask(holder.user_image);
                    task.execute(item.getUserUrl());
                }catch(RejectedExecutionException e){}
            }
	        holder.user_name.setText(item.getUserName());
	        
			// Already-followed users get an invisible button, and followListener ignores invisible
			// buttons.
			if(item.getFlg()){
				holder.follow_button.setVisibility(View.INVISIBLE);
			}
			
	        holder.follow_button.setOnCheckedChangeListener(followListener);
	        holder.follow_button.setTag(R.integer.user_id_key,item.getUserId());
	        
	        return convertView;
	    }
	    
		/**
		 * Downloads one avatar at 50dp width, masks it into a rounded square, caches it by URL,
		 * and sets it only if the view still has the same URL tag.
		 */
		private class UserImageRoadTask extends AsyncTask<String , Void , Bitmap> {
			
			private ImageView imageView;
			private String tag;
			private int imageView_width;
			
			
			public UserImageRoadTask(ImageView imageView) {
				this.imageView = imageView;
				// With a density of 2.0 this gives 100 pixels.
				this.imageView_width = (int)(50 * MainActivity.density);
				// The tag is captured now, so if the view is later retagged by recycling,
				// onPostExecute skips it.
				this.tag = imageView.getTag().toString();
			}
			
			@Override
			protected Bitmap doInBackground(String... url) {
				Bitmap image = roadImageUtil.decodeBmpFromUrl(url[0], imageView_width, roadImageUtil.getOptions(url[0]).outWidth);
				Bitmap rounded_image = createRoundedBitmap(image,imageView_width);
			    BitmapCache.putBitmap(url[0], rounded_image);
				return rounded_image;
			}

			@Override
			protected void onPostExecute(Bitmap roundedImage) {
				if(tag.equals(imageView.getTag()) && roundedImage != null){
					imageView.setImageBitmap(roundedImage);
				}
			}
			
			 /**
			  * Draws a filled rounded-rectangle mask with a 100-pixel corner radius, then draws
			  * the original with SRC_IN, so only pixels inside the mask survive. Returns null for
			  * a null input.
			  */
			 private Bitmap createRoundedBitmap(Bitmap original_image , int image_width){
			        if(original_image == null){
			            return null;
			        }
			        int before_w = original_image.getWidth();
			        int before_h = original_image.getHeight();

			        int after_w = image_width;
			        int after_h = image_width;
			    	
			        Bitmap clipArea = Bitmap.createBitmap(after_w , after_h , Bitmap.Config.ARGB_4444);   
			        Canvas c = new Canvas(clipArea);
			        c.drawRoundRect(new RectF(0,0,after_w,after_h), 100,100, new Paint(Paint.ANTI_ALIAS_FLAG));
			        
			    	Bitmap newImage = Bitmap.createBitmap(after_w, after_h, Bitmap.Config.ARGB_4444 );
					Canvas canvas = new Canvas( newImage );
			    	
			        Paint paint = new Paint();
			        canvas.drawBitmap(clipArea, 0, 0, paint);
			        clipArea.recycle();
			        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			        // The whole source rectangle is stretched into the square, so a non-square
			        // image is scaled unevenly rather than cropped.
			        canvas.drawBitmap(original_image, new Rect(0,0,before_w,before_h), new Rect(0,0,after_w,after_h), paint);
			        return newImage;
			    }
		}
		
	    /**
	     * Opens the tapped user's profile, then finishes the hosting activity with a page
	     * transition.
	     */
	    private View.OnClickListener userClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				String user_id = v.getTag(R.integer.user_id_key).toString();
				Intent intent = new Intent(getActivity() , ProfActivity.class);
				intent.putExtra(ProfActivity.USERID_KEY, user_id);
				startActivity(intent);
				
				final Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
					activity.overridePendingTransition(R.anim.page_in, R.anim.page_right_out);
				}
			}
	    };
	    
	    private final CompoundButton.OnCheckedChangeListener followListener = new CompoundButton.OnCheckedChangeListener() {     
	        @Override         
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	// Skips buttons hidden by getView for followed users or by an earlier follow, so a
	        	// visible button sends at most one request before it hides itself.
	        	if(buttonView.getVisibility() != View.INVISIBLE){
	        	try{
	                String user_id = buttonView.getTag(R.integer.user_id_key).toString();
                    sendFollowStatus(user_id);

					Animation followAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.follow_anim);	                
	                buttonView.startAnimation(followAnim);
	                buttonView.setVisibility(View.INVISIBLE);
							
	        	}catch(RejectedExecutionException e){}
	        	}
	        }
	    };
	    
	    /**
	     * Posts a follow with valid_flg=true off the UI thread; the result of Post is discarded.
	     */
	    private void sendFollowStatus(final String user_id){
	    	new AsyncTask<Void , String , Void >(){
				@Override
				protected Void doInBackground(Void... params) {
					final String followurl ="http://m.sample-gallery.example/follow.json?"
							+ "user_id="+ MainActivity.my_id +
							"&following_user_id=" +user_id+
					    	"&valid_flg=" + true;
					
			    	HttpJsonUtil.Post(followurl);

					return null;
				}    	
			}.execute();		
	    }
	}
	
	
	private class FollowViewHolder{
		ImageView user_image;
		TextView user_name;
		ToggleButton follow_button;
	}
	
	/**
	 * Fills the empty-state image and text; it is called before setEmptyView, so the view is
	 * already filled when it appears.
	 */
	private void initializeEmptyView() {
		
		//empty_viewをセットしたら必ず呼ばれる
        ImageView emptyImage = (ImageView) root.findViewById(R.id.empty_image);
            emptyImage.setImageResource(R.drawable.stamp347);
        TextView emptyText = (TextView) root.findViewById(R.id.empty_text);
        emptyText.setText(getResources().getString(R.string.user_not_found));
	}

}
