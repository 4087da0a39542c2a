/*
 * Asks how to add a photo, in a transparent full-screen dialog. The file button hands off to the
 * host's upload_from_album; the camera button starts CameraActivity directly; tapping the
 * background just closes the dialog. Every branch dismisses the dialog.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import net.jaldalia.stampin.R;

/*
 * 写真登録時のどの方法で写真を登録するかのダイアログ
 */
public class Dialog_HowToUpload extends DialogFragment implements OnClickListener {
	
	static final int LOAD_REQUEST_CODE = 0;
	private AlbumUploadListener mCallback;
	
	public interface AlbumUploadListener{
		public void upload_from_album();
	}
	
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			// If the host does not implement AlbumUploadListener, the dialog is dismissed and
			// mCallback stays null.
			mCallback = (AlbumUploadListener) activity;
		}catch(ClassCastException e){
			this.dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_how_to_upload);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// The root layout acts as a tap-outside area: a click reaching it only closes the dialog.
		dialog.findViewById(R.id.parent).setOnClickListener(this);
		dialog.findViewById(R.id.file_up_button).setOnClickListener(this);
		dialog.findViewById(R.id.cam_up_button).setOnClickListener(this);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.parent){
			this.dismiss();
		}else if(v.getId() == R.id.file_up_button){
			mCallback.upload_from_album();
			this.dismiss();
		}else if(v.getId() == R.id.cam_up_button){
			// The camera path starts its activity here instead of going through the host callback,
			// using the application context.
			Intent intent = new Intent(getActivity().getApplicationContext(), CameraActivity.class);
			startActivity(intent);
			this.dismiss();
		}		
	}	
}
