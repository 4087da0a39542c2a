package net.jaldalia.stampin.util;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Session;

/*
 * Signs in to Facebook and closes; SettingsActivity shows the session on resume.
 */
public class FBLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Session.openActiveSession(this);
		// Finishes in the same onCreate, without ever setting a layout.
		finish();
	}
}
