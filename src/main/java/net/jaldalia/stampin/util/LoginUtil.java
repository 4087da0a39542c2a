package net.jaldalia.stampin.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class LoginUtil {
	/**
	 * The signed-up user's id, stored under "userid" in the default preferences; 0 when there is none.
	 */
	public static int getUserID(Context context) {
		// A stored id of 0 can't be told apart from no id at all.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("userid", 0);
	}
}
