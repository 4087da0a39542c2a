// Stand-in for the Facebook SDK's Session: sign-in can't be had here; no session ever opens.
package com.facebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

public class Session {

    private static Session sActiveSession;
    private boolean mOpened;

    private Session() {
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /** Tries to sign in; with no service here it opens nothing and returns null. */
    public static Session openActiveSession(Activity activity) {
        Log.i("Session", "no Facebook sign-in here");
        return null;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void postPhoto(Bitmap bitmap, String caption) {
        Log.i("Session", "not posted (no Facebook here): " + caption);
    }
}
