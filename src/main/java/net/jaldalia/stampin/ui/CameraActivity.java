package net.jaldalia.stampin.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.io.File;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.CameraUtil;

/*
 * Takes a picture with the camera app, asks for its tags and hands both to the edit screen.
 */
public class CameraActivity extends FragmentActivity implements Dialog_createTag.TagCompleteListener {

	private static final int CAPTURE_REQUESTCODE = 1234;
	private static final String PICTURE_URI_KEY = "PICTURE_URI_KEY";

	private Uri picture_uri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// back from the camera app after this activity was recreated
			picture_uri = savedInstanceState.getParcelable(PICTURE_URI_KEY);
			// Returning here keeps a recreated activity from starting a second capture.
			return;
		}
		File file = CameraUtil.getOutputMediaFile();
		// When no output file can be made, the activity closes before any camera intent.
		if (file == null) {
			finish();
			return;
		}
		picture_uri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app writes the picture to this URI; the result Intent's data is never read.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, picture_uri);
		startActivityForResult(intent, CAPTURE_REQUESTCODE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept because the camera may run while this activity is destroyed; onCreate reads it
		// back.
		outState.putParcelable(PICTURE_URI_KEY, picture_uri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_REQUESTCODE) {
			if (resultCode == RESULT_OK) {
				new Dialog_createTag().show(getSupportFragmentManager(), null);
			} else {
				// A cancelled capture leaves no picture to edit, so the activity closes.
				finish();
			}
		}
	}

	@Override
	public void returnTags(String[] tags) {
		// the camera app has turned the picture already: WHERE_FROM 2 as for an album picture
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("UPLOAD_KEY", picture_uri);
		intent.putExtra("TAG_KEY", TextUtils.join(",", tags));
		intent.putExtra("WHERE_FROM", 2);
		startActivity(intent);
		overridePendingTransition(R.anim.page_left_in, R.anim.page_out);
		// Closed so that Back from the edit screen skips this empty host.
		finish();
	}
}
