/*
 * Feeds a list of image items in which every tenth row, at positions 7, 17, 27 and so on, shows a
 * native ad instead of an item. Item rows use a recycled holder and Volley's ImageLoader with the
 * queue and cache held by MainActivity, cancelling the earlier request of a reused view. Ad rows
 * are inflated fresh each time and filled by an AdstirNativeAd kept per position in nativeads. Its
 * callback posts through mHandler to fill the title, icon and click handler, and destroyAd
 * releases every stored ad.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ad_stir.nativead.AdstirNativeAd;
import com.ad_stir.nativead.AdstirNativeAdListener;
import com.ad_stir.nativead.AdstirNativeAdResponse;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import net.jaldalia.stampin.R;

public class Home_Adapter extends ArrayAdapter<ItemBean>{

	private final LayoutInflater inflater;
	private Activity mActivity;
	
	private final ImageLoader mImageLoader;
	private final Handler mHandler ;
	private final int AD_FREQUENCY = 10;
	
	// One ad per ad row position, so a later row does not take over an earlier row's listener.
	final SparseArray<AdstirNativeAd> nativeads = new SparseArray<AdstirNativeAd>();
	interface OnItemClickListener {
		void changePageToDetail(int position, Bitmap bitmap);
	}

	public Home_Adapter(Activity activity, List<ItemBean> objects) {
		super(activity.getApplicationContext(), 0, objects);
		mActivity = activity;
		mImageLoader = new ImageLoader(MainActivity.mQueue , MainActivity.mLruCache);
		inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
    	mHandler = new Handler();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Ad rows always get a newly inflated view rather than a recycled one; taps on ad_parent
		// do nothing until an ad response sets a real handler.
		if(position % AD_FREQUENCY == 7)
		{
			convertView = inflater.inflate(R.layout.ad_main, parent, false);
			convertView.findViewById(R.id.ad_parent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				}
			});
			setAd(convertView, position);
		}
		else
		{
			ViewHolder holder;

			// Ad views carry no tag, so a recycled ad view is rejected here and an item layout is
			// inflated in its place.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.list_item2, parent, false);

				holder = new ViewHolder();
				holder.itemImageView = (ImageView) convertView.findViewById(R.id.item_image);
				holder.movieMark = (ImageView)convertView.findViewById(R.id.movie_mark);
				convertView.setTag(holder);		

			} else {

				holder = (ViewHolder) convertView.getTag();
				holder.itemImageView.setImageBitmap(null);
				holder.movieMark.setVisibility(View.INVISIBLE);

			}

			// The image view's tag holds the ImageContainer of its last request. Cancelling it
			// keeps an earlier image from landing on the reused row.
			ImageLoader.ImageContainer imageContainer = (ImageLoader.ImageContainer) holder.itemImageView.getTag();
			if (imageContainer != null) {
				imageContainer.cancelRequest(); 
			}


			ItemBean item = getItem(position);
			// Shows load_0 while the image loads and heart_grey if the request fails.
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(holder.itemImageView, R.drawable.load_0, R.drawable.heart_grey);
			holder.itemImageView.setTag(mImageLoader.get(item.getImageUrl(), listener));
			// A width value of 1 shows the movie badge; any other value leaves it hidden after the
			// reset above.
			switch(item.getWidth()){
				case 1:
					holder.movieMark.setVisibility(View.VISIBLE);
				
			}
		}

		return convertView;
	}
	

	private void setAd(final View convertView, int position)
	{
		// Reuses the ad already made for this position, so scrolling back builds no new ad;
		// setListener rebinds it to the current view on each call.
		AdstirNativeAd nativead = nativeads.get(position);
		if(nativead == null){
			nativead = new AdstirNativeAd(mActivity, "YOUR_ADSTIR_MEDIA_ID", 1);
			nativeads.put(position, nativead);
		}
		TextView adText = (TextView)convertView.findViewById(R.id.sponsored_text);
		// The sponsored label text is taken from the inflated layout.
		nativead.setSponsoredText(adText.getText().toString());
		nativead.setIcon(true);

		nativead.setListener(new AdstirNativeAdListener() {
			@Override
			public void onReceive(final AdstirNativeAdResponse response) {
				// View updates are posted to the thread the adapter was built on. The impression
				// is reported at once, without waiting for the posted code to run.
				mHandler.post(new Runnable() {

					@Override
					public void run() {

                        TextView view = (TextView) convertView.findViewById(R.id.ad_title);
                        view.setText(response.getTitle());
                        ImageView adImage = (ImageView) convertView.findViewById(R.id.ad_image);
						response.bindIconToImageView(mActivity, adImage);
						convertView.findViewById(R.id.ad_parent).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								response.click();
								Utility.sendLog(String.valueOf(MainActivity.my_id), "ad click");
							}
						});
					}
				});
                response.impression();
			}

			@Override
			public void onFailed() {
			}
		});
		nativead.getAd();

	}

	public void destroyAd()
	{
		// Destroys each stored ad; the entries stay in nativeads.
		for(int i = 0; i < nativeads.size(); i++) nativeads.valueAt(i).destroy();

	}

}
