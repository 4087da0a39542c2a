// Stand-in for Google Analytics v3's Tracker: analytics can't be had here; hits are
// logged (tag "GAv3") with the tracker's set fields, never sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String mTrackingId;
    private final Map<String, String> mFields = new HashMap<String, String>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(mFields);
        hit.putAll(params);
        Log.i("GAv3", mTrackingId + " " + hit);
    }
}
