/*
 * Shows a grid of items fetched as JSON pages, loads more as the user scrolls and starts over on
 * pull-to-refresh. On first creation, onCreateView reads the request URL and starting page from
 * the arguments and asks for page 0. listUpdate queues a GET request whose response retrieveJson
 * parses into the list that the adapter displays. The scroll listener asks for the next page near
 * the end of the grid, and the busy and end_flg fields stop it from doing so while a request is
 * pending or after a short last page. Tapping an item opens DetailActivity with the item's id and
 * its current bitmap.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;

import net.jaldalia.stampin.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainList extends Fragment implements AdapterView.OnItemClickListener {

    static final String FACEBOOK_PREFIX = "http://graph.facebook.com/";

    private Home_Adapter adapter;

    private ImageView loadView;

    /**
     * Set when listUpdate queues a request and cleared when the response or error arrives;
     * onScroll starts no page request while it is set.
     */
    private boolean busy;
    /**
     * Set by retrieveJson when a page holds fewer than 20 items, and cleared only by
     * pull-to-refresh.
     */
    private boolean end_flg;
    /**
     * Default request URL, replaced by the URL_KEY argument when arguments are present; listUpdate
     * appends "&page=N" to it.
     */
    private String list_url = "http://m.app-host.example/items.json?sort=hot&item_num=20&size=smallm&no_comments=1";
    /**
     * Last page index requested by scrolling, computed as totalItemCount / 20, so it counts from
     * welcome_page rather than from the server's first page.
     */
    public int page = 0;
    /**
     * First visible position from the previous onScroll call, compared with the current one to
     * tell the scroll direction.
     */
    private int before_first_item = 0;
    private PullToRefreshGridView itemList;
    private ImageButton button_upload;
    /**
     * Records whether the upload button is showing, so showUploadButton plays an animation only
     * when the state actually changes.
     */
    private boolean is_cam_shown = true;
    private Animation cam_in;
    private Animation cam_out;

    /**
     * Shared with the adapter and replaced on refresh; set to null in onDestroy, which listUpdate
     * and retrieveJson check before they use it.
     */
    private ArrayList<ItemBean> list;
    private View root;

    /**
     * Offset added to every requested page number; kept only when it is below
     * Home_Main.WELCOME_MAX_PAGE, otherwise reset to 0.
     */
    private int welcome_page = 0;
    /**
     * Absolute page most recently requested by scrolling in welcome mode; onPause stores it when
     * it is nonzero.
     */
    private int welcome_update = 0;
    private boolean is_welcome = false;

    private ShowToastListener mToastCallback;
    private InitializeFollowListener mFollowListener;

    public static final String URL_KEY = "url_key";

    /**
     * Listener to show toast.
     */
    interface ShowToastListener {
        public void showToast(int drawableId, int errorMsgId);
    }

    /**
     * Listener to initialize the follow status.
     */
    interface InitializeFollowListener {
        public void initFollowStatus(boolean status);
    }

    /**
     * Both host interfaces are optional: if the activity lacks one, its field stays null and every
     * caller checks for null before use.
     */
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try{
            mToastCallback = (ShowToastListener) activity;
        } catch(ClassCastException e){
            Log.v("ShowToastListener", "Host Activity does't implement ShowToastListener.");
        }
        try{
            mFollowListener = (InitializeFollowListener) activity;
        } catch(ClassCastException e){
            Log.v("InitFollowListener", "Host Activity does't implement InitializeFollowListener.");
        }
    }

    /**
     * If list already exists, this fragment instance kept its data while its view was rebuilt, so
     * the old adapter and scroll listener are reattached to the new grid without a new request.
     * Otherwise the first page is fetched. For example, with a welcome_page argument of 2 that is
     * below Home_Main.WELCOME_MAX_PAGE, welcome mode is on and the first request uses page=2.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        root = inflater.inflate(R.layout.list, container, false);
        initializeViews();
        if (list == null) {
            list = new ArrayList<ItemBean>();
            adapter = new Home_Adapter(getActivity(), list);
            Bundle args = getArguments();
            if(args != null){
                list_url = args.getString(URL_KEY);
                welcome_page = args.getInt("welcome_page");
                if(welcome_page < Home_Main.WELCOME_MAX_PAGE){
                    is_welcome = true;
                }else{
                    welcome_page = 0;
                }

            }
            // A request for page 0 ends in listInitialization, which attaches the adapter to the
            // grid.
            listUpdate(0);
        } else {
            itemList.setAdapter(adapter);
            itemList.setOnScrollListener(scrollListener);
        }

        return root;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Saves the welcome progress in the default shared preferences under the same key name
        // that the arguments use.
        if(welcome_update != 0){
            Activity parentActivity = getActivity();
            if(parentActivity != null){
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("welcome_page", welcome_update);
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Releases the adapter's ad before the fields are set to null. Once they are null, a
        // response that arrives later skips the list and grid updates.
        adapter.destroyAd();

        itemList = null;
        root = null;
        adapter = null;
        list = null;
    }

    private void initializeViews(){
        loadView = (ImageView)root.findViewById(R.id.load_image);
        // False means loadView has not yet been pinned to the parent's bottom; showLoadImage adds
        // that layout rule once and sets the tag to true.
        loadView.setTag(false);
        itemList = (PullToRefreshGridView) root.findViewById(R.id.staggeredGridView1);
        itemList.setOnItemClickListener(this);
        // Refresh builds a new list and adapter, clears end_flg and requests page 0 without
        // checking busy. The grid only shows the new adapter once that response reaches
        // listInitialization.
        itemList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                if (getActivity() != null) {
                    end_flg = false;
                    list= new ArrayList<ItemBean>();
                    adapter = new Home_Adapter(getActivity(), list);
                    listUpdate(0);
                }
            }
        });

        button_upload = (ImageButton) root.findViewById(R.id.button_upload);
        button_upload.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.click_anim);
                v.startAnimation(animation);
                Dialog_HowToUpload dialog = new Dialog_HowToUpload();
                dialog.show(getChildFragmentManager(), null);
            }
        });

        // Loaded once here and reused by showUploadButton on every change of scroll direction.
        cam_in = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.footer_in);
        cam_out = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.footer_out);
    }

    /**
     * page is relative to welcome_page: with welcome_page 2 and page 3 the URL ends in "&page=5".
     * On success, page 0 attaches the adapter and later pages only notify it of the appended
     * items. On error, the spinner and the refresh stop, the empty view is set and the host shows
     * a network toast.
     */
    private void listUpdate(final int page) {
        if (list != null) {
            showLoadImage(true);
            busy = true;
            Log.v("page", list_url + "&page=" + (welcome_page + page));
            MainActivity.mQueue.add(new JsonObjectRequest(Request.Method.GET, list_url + "&page=" + (welcome_page + page), null,
                    new Response.Listener<JSONObject>() {

                public void onResponse(JSONObject response) {
                    try {
                        // Items added before a parse failure stay in the list and are still
                        // displayed.
                        retrieveJson(response);
                    } catch (JSONException e) {
                        // Malformed responses are ignored.
                    }
                    showLoadImage(false);
                    busy = false;
                    // The view or the activity may be gone by the time the response arrives, so
                    // the grid is touched only while both exist.
                    if(itemList != null && getActivity() != null){
                        if (page == 0) {
                            listInitialization();
                        } else if(adapter != null){
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }, new Response.ErrorListener() {

                public void onErrorResponse(VolleyError error) {
                    showLoadImage(false);
                    busy = false;
                    if(itemList != null){
                        itemList.onRefreshComplete();
                    }
                    setEmptyView();
                    if(mToastCallback != null){
                        mToastCallback.showToast(R.drawable.stamp347, R.string.network_disconection_message);
                    }
                }
            }));
        }
    }

    /**
     * Reads the "items" array. If it is absent, it reads "kawaiis" instead and passes the "album"
     * object's follow_flg to the follow listener. If neither key exists, the JSONException
     * propagates to listUpdate, which ignores it.
     */
    private void retrieveJson(JSONObject response) throws JSONException{
        if(list == null){
            setEmptyView();
        }else{
            JSONArray itemArray;
            try {
                itemArray = response.getJSONArray("items");
            } catch (JSONException e) {
                itemArray = response.getJSONArray("kawaiis");

                JSONObject albumJO = response.getJSONObject("album");
                if (mFollowListener != null) {
                    mFollowListener.initFollowStatus(albumJO.getBoolean("follow_flg"));
                }
            }

            int load_item_num = itemArray.length();
            // A short page means the server has no more; no further page requests are made after
            // this until a refresh.
            if (load_item_num < 20) {
                end_flg = true;
            }
            for (int i = 0; i < load_item_num; i++) {
                JSONObject jo = itemArray.getJSONObject(i);
                ItemBean item = new ItemBean();
                item.setItemId(jo.getInt("id"));
                item.setImageUrl(jo.getString("url"));
                item.setWidth(jo.getInt("item_flg"));
                list.add(item);
            }
            // The list is still empty only if this page and all earlier pages returned no items.
            if(list.isEmpty()){
                setEmptyView();
            }
        }
    }

    /**
     * Stops the loading image and fills the empty view's picture and text. The grid shows that
     * view only while its adapter has no items.
     */
    private void setEmptyView(){
        loadView.setBackgroundDrawable(null);
        if(root != null){
            initializeEmptyView();
            RelativeLayout emptyView = (RelativeLayout)root.findViewById(R.id.empty_view);
            itemList.setEmptyView(emptyView);
        }
    }

    /**
     * The scroll listener is installed only after the first page arrives, so scrolling cannot
     * request later pages before then. This method also ends the pull-to-refresh indicator and
     * pins the loading image to the bottom.
     */
    private void listInitialization() {
        Animation list_appear = AnimationUtils.loadAnimation(getActivity(), R.anim.list_item_appear);
        itemList.setAdapter(adapter);
        itemList.startAnimation(list_appear);
        itemList.setOnScrollListener(scrollListener);
        itemList.onRefreshComplete();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadView.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        loadView.setLayoutParams(params);
        loadView.setBackgroundDrawable(null);
    }

    private void initializeEmptyView(){
        ImageView emptyImageView = (ImageView)root.findViewById(R.id.empty_image);
        emptyImageView.setImageResource(R.drawable.stamp347);
        TextView emptyText = (TextView)root.findViewById(R.id.empty_text);
        emptyText.setText(getResources().getString(R.string.image_not_found));
    }

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
        // Scrolling down hides the upload button and scrolling up shows it. A prefetch starts when
        // 20 or fewer items remain from the first visible one: with 40 items and first visible 22,
        // 18 remain, so page becomes 2 and the request asks for welcome_page + 2.
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            if (before_first_item < firstVisibleItem) {
                showUploadButton(false);
            } else if(before_first_item > firstVisibleItem){
                showUploadButton(true);
            }
            if (!end_flg && !busy && (totalItemCount - firstVisibleItem <= 20)) {
                page = totalItemCount / 20;
                listUpdate(page);
                if(is_welcome){
                    welcome_update = page + welcome_page;
                }
            }
            // While a request is pending and the last item is on screen, the loading animation
            // restarts under the grid.
            if (busy) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    loadView.setBackgroundResource(R.drawable.load_anim1);
                    AnimationDrawable loadAnimation = (AnimationDrawable) loadView.getBackground();
                    loadAnimation.start();
                }
            }

            before_first_item = firstVisibleItem;
        }
    };

    /**
     * The hidden button is made unclickable so that it cannot be tapped while it is hidden.
     */
    private void showUploadButton(boolean status){
        if(status){
            if(!is_cam_shown){
                is_cam_shown = true;
                button_upload.setClickable(true);
                button_upload.startAnimation(cam_in);
            }
        }else{
            if(is_cam_shown){
                is_cam_shown = false;
                button_upload.startAnimation(cam_out);
                button_upload.setClickable(false);
            }
        }
    }

    /**
     * The tag makes the ALIGN_PARENT_BOTTOM rule be added only on the first call that shows the
     * loader.
     */
    private void showLoadImage(boolean status){
        if(status){
            loadView.setBackgroundResource(R.drawable.load_anim1);
            AnimationDrawable loadAnimation = (AnimationDrawable) loadView.getBackground();
            loadAnimation.start();
            if((Boolean)loadView.getTag() == false){
                loadView.setTag(true);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadView.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                loadView.setLayoutParams(params);
            }
        }else{
            loadView.setBackgroundDrawable(null);
        }
    }
    /**
     * Resets the tapped image's alpha to 255, then passes the item id and its bitmap to
     * DetailActivity with a slide transition. The bitmap is null when the image has no bitmap
     * drawable.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final ImageView imageView = (ImageView)view.findViewById(R.id.item_image);
        imageView.setAlpha(255);

        Activity activity = getActivity();
        if((activity != null) && !list.isEmpty()){
            final ItemBean item = adapter.getItem(position);
            final int item_id = item.getItemId();

            final Bitmap item_image = getBitmapFromImageView(imageView);


            Intent intent = new Intent(activity, DetailActivity.class);
            Bundle args = new Bundle();
            args.putInt("ITEM_KEY", item_id);
            args.putParcelable("ITEM_IMAGE_KEY", item_image);
            intent.putExtras(args);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.page_left_in, R.anim.page_out);
        }

    }

    /**
     * Returns null when the view has no drawable or when its drawable is not a BitmapDrawable.
     */
    private Bitmap getBitmapFromImageView(ImageView imageView){
        Bitmap bitmap = null;
        Drawable drawable = imageView.getDrawable();
        if(drawable != null){
            try{
                BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
                bitmap = bmpDrawable.getBitmap();
            } catch(ClassCastException e){
                return bitmap;
            }
        }
        return bitmap;
    }

}
