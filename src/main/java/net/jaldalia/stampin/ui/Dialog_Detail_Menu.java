/*
 * Shows a transparent, full-screen menu on the photo detail page with three buttons: change cover,
 * change wallpaper and share. Each button forwards to the host activity's DetailImageListener. The
 * dialog closes after any tap, and nothing in it triggers saveImage.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import net.jaldalia.stampin.R;

/*
 * 写真詳細ページのメニューを管理
 */
public class Dialog_Detail_Menu extends DialogFragment implements OnClickListener {

	public interface DetailImageListener{
		public void postToFacebook();
		public void saveImage();
		public void changeCoverImage();
		public void changeWallPaper();
	}
	
	private DetailImageListener mCallback;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			mCallback = (DetailImageListener) activity;
		}catch(ClassCastException e){
			// A host without the interface gets the dialog dismissed during attach, and mCallback
			// stays null.
			this.dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_detail_share);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.findViewById(R.id.button_change_cover).setOnClickListener(this);
		dialog.findViewById(R.id.button_change_wall).setOnClickListener(this);
		dialog.findViewById(R.id.button_share).setOnClickListener(this);
		return dialog;
	}

	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_change_cover){
			mCallback.changeCoverImage();
		}else if(v.getId() == R.id.button_change_wall){
			mCallback.changeWallPaper();
		}else if(v.getId() == R.id.button_share){
			mCallback.postToFacebook();
		}
		// Runs for every click, after whichever callback matched.
		dismiss();
	}

}
