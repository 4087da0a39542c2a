package net.jaldalia.stampin.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.jaldalia.stampin.R;

/*
 * Invites a friend: hands the invitation text to the share chooser and closes.
 */
public class InviteActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message));
		// The chooser shows even when a default share app is set.
		startActivity(Intent.createChooser(intent, getString(R.string.invite_chooser_title)));
		// Closes at once; the chooser runs on its own, so this screen leaves nothing behind.
		finish();
	}
}
