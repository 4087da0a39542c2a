// Stand-in for Google Mobile Ads' InterstitialAd: ads can't be had here; no ad ever loads
// and no listener callback fires, so isLoaded() stays false.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private String mAdUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.i("InterstitialAd", "no ads here: " + mAdUnitId + " stays unloaded");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
