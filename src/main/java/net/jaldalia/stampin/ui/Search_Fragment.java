/*
 * Builds the search screen: a tag field with autocomplete from AutoCompUtil.TAG_COMP_LIST, nine
 * fixed tag buttons, and three entries that open the profile, settings and invite screens. A tag
 * chosen by button, or typed and confirmed with Enter, goes to MainActivity.changePage as a
 * TAG_KEY pair along with Tag_Main's simple class name, so the fragment must sit in a
 * MainActivity. Each screen launch first checks that the fragment is still attached, then slides
 * in with the same transition.
 */
package net.jaldalia.stampin.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import net.jaldalia.stampin.R;
import net.jaldalia.stampin.util.AutoCompUtil;

import org.apache.http.message.BasicNameValuePair;

public class Search_Fragment extends Fragment {

	private AutoCompleteTextView search_field;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.search4, container, false);

		search_field = (AutoCompleteTextView) root
				.findViewById(R.id.search_field);

		final ArrayAdapter<String> autocompAdapter = new ArrayAdapter<String>(
				this.getActivity(), R.layout.search_comp_back,
				AutoCompUtil.TAG_COMP_LIST);
		search_field.setAdapter(autocompAdapter);
		// Suggestions appear after the first typed character.
		search_field.setThreshold(1);
		search_field.setOnKeyListener(hide_keyboard);

		root.findViewById(R.id.tag1).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag2).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag3).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag4).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag5).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag6).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag7).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag8).setOnClickListener(tagClickListener);
		root.findViewById(R.id.tag9).setOnClickListener(tagClickListener);

		root.findViewById(R.id.parent_mypage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final MainActivity activity = (MainActivity) getActivity();
						if (activity != null) {
							Intent intent = new Intent(activity,
									ProfActivity.class);
							// Opens the user's own profile, passing MainActivity.my_id as a string
							// under ProfActivity.USERID_KEY.
							intent.putExtra(ProfActivity.USERID_KEY,
									String.valueOf(MainActivity.my_id));
							startActivity(intent);
							activity.overridePendingTransition(
									R.anim.page_left_in, R.anim.page_out);
						}
					}
				});

		root.findViewById(R.id.parent_settings).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MainActivity activity = (MainActivity) getActivity();
						if (activity != null) {
							Intent intent = new Intent(activity,
									SettingsActivity.class);
							startActivity(intent);
							activity.overridePendingTransition(
									R.anim.page_left_in, R.anim.page_out);
						}
					}
				});

		root.findViewById(R.id.parent_invite).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity activity = (MainActivity) getActivity();
						if (activity != null) {
							Intent intent = new Intent(activity,
									InviteActivity.class);
							startActivity(intent);
							activity.overridePendingTransition(
									R.anim.page_left_in, R.anim.page_out);
						}
					}
				});

		return root;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Maps each of the nine button ids to a fixed tag name; an unknown id leaves the name empty,
	 * and nothing happens.
	 */
	private View.OnClickListener tagClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag_name = "";
			final MainActivity activity = (MainActivity) getActivity();
			if (v.getId() == R.id.tag1) {
				tag_name = "fashion";
			} else if (v.getId() == R.id.tag2) {
				tag_name = "Kawaii";
			} else if (v.getId() == R.id.tag3) {
				tag_name = "Nails";
			} else if (v.getId() == R.id.tag4) {
				tag_name = "pink";
			} else if (v.getId() == R.id.tag5) {
				tag_name = "tutorial";
			} else if (v.getId() == R.id.tag6) {
				tag_name = "makeup";
			} else if (v.getId() == R.id.tag7) {
				tag_name = "hair";
			} else if (v.getId() == R.id.tag8) {
				tag_name = "summer";
			} else if (v.getId() == R.id.tag9) {
				tag_name = "character";
			}
			if (!tag_name.isEmpty()) {
				BasicNameValuePair nvp = new BasicNameValuePair("TAG_KEY",
						tag_name);
				activity.changePage(Tag_Main.class.getSimpleName(), nvp);

			}
		}
	};

	/**
	 * Acts only on the key-down of Enter, so one press navigates once; it hides the keyboard, then
	 * opens the typed tag unless the field is empty.
	 */
	private View.OnKeyListener hide_keyboard = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					final MainActivity activity = (MainActivity) getActivity();
					InputMethodManager inputMethodManager = (InputMethodManager) activity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v
							.getWindowToken(), 0);
					final String tag_name = search_field.getText().toString();
					if (!tag_name.isEmpty()) {
						BasicNameValuePair nvp = new BasicNameValuePair(
								"TAG_KEY", tag_name);
						activity.changePage(Tag_Main.class.getSimpleName(), nvp);
					}
				}
			}
			// Returning false leaves the key event unconsumed, so the field still handles it as
			// usual.
			return false;
		}
	};

}
