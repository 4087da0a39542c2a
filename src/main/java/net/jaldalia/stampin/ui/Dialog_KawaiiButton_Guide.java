/*
 * Shows a full-width guide panel pinned to the bottom-left of the screen with a single kawaii
 * button. A tap forwards to the host's KawaiiButtonCallback and then closes the panel. Unlike most
 * dialogs here it keeps dimming and the title-free window, but not full-screen mode.
 */
package net.jaldalia.stampin.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import net.jaldalia.stampin.R;

public class Dialog_KawaiiButton_Guide extends DialogFragment {

	KawaiiButtonCallback mCallback;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (KawaiiButtonCallback) activity;
		} catch (ClassCastException e) {
			// A host without the callback is logged at info level and the dialog is dismissed
			// instead of throwing, so mCallback stays null.
			Log.i("KawaiiButtonCallback", activity.toString() + " must implement KawaiiButtonCallback");
			this.dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_kawaiibutton_guide);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Gravity anchors the panel to the bottom-left, and MATCH_PARENT stretches the window
		// across the full screen width.
		dialog.getWindow().setGravity(Gravity.BOTTOM|Gravity.LEFT);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(p);
		dialog.findViewById(R.id.kawaiiButton).setOnClickListener(new OnClickListener() {//親Activityへ通知する
			@Override
			public void onClick(View v) {
				// The host is notified before the dialog is dismissed.
				mCallback.onKawaiiClick();				
				dismiss();
			}
		});
		return dialog;
	}

	public interface KawaiiButtonCallback {
		public void onKawaiiClick();
	}
}
