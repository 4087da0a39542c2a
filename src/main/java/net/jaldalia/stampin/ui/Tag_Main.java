/*
 * Fragment for a single tag's page: it builds a URL-encoded item-list query for the tag, hosts a
 * MainList child with it, and on start reports the screen and a tag_page event to analytics.
 */
package net.jaldalia.stampin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.jaldalia.stampin.R;

public class Tag_Main extends Fragment{
	static final String TAG_KEY="TAG_KEY";
	private String tag_name="";

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View root=inflater.inflate(R.layout.tag_main,container,false);
		// Children are created only when none exist, so after recreation the restored child is
		// kept instead of being replaced.
		if(getChildFragmentManager().getFragments()==null){
			// The tag is read from the arguments only once; the field keeps it for the analytics
			// event in onStart.
			if(tag_name.isEmpty()) 	tag_name=getArguments().getString(TAG_KEY);
			String tag=tag_name;
			try{
				tag=URLEncoder.encode(tag_name,"UTF-8");
			}catch(UnsupportedEncodingException e){
				// UTF-8 is always supported
			}
			// The query asks for 20 small items without comments for the encoded tag.
			String list_url="http://m.stampsite.example//items.json?tag="+tag+"&item_num=20&size=small&no_comments=1";
			Fragment fragment=new MainList();
			Bundle args=new Bundle();
			args.putString("url_key",list_url);
			args.putInt("welcome_page",Home_Main.WELCOME_MAX_PAGE);
			fragment.setArguments(args);
			getChildFragmentManager().beginTransaction().replace(R.id.container_tag,fragment).commit();
		}
		return root;
	}
	@Override
	public void onStart(){
		super.onStart();
		MainActivity.getGaTracker().set("&cd", Tag_Main.class.getSimpleName());
		MainActivity.getGaTracker().send(MapBuilder.createAppView().build());
		MainActivity.getGaTracker().send(MapBuilder.createEvent("tag_page",tag_name,null,null).build());
	}
}
