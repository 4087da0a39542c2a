/*
 * Fragment that shows the intro_page1 layout. It inflates with attachToRoot false because the
 * fragment manager adds the returned view to the container itself.
 */
package net.jaldalia.stampin.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.jaldalia.stampin.R;

public class Intro_Page1 extends Fragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		return inflater.inflate(R.layout.intro_page1, container, false);
	}
}
