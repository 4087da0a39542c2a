/*
 * Inflates the static prof_pager1 layout and returns it, with no state or listeners of its own.
 */
package net.jaldalia.stampin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.jaldalia.stampin.R;

public class Prof_Page1 extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.prof_pager1, container,
				false);
		return root;
	}
}
