// Stand-in for AdStir's native ad: ads can't be had here; no ad ever arrives,
// getAd() reports onFailed() to the listener.
package com.ad_stir.nativead;

import android.app.Activity;

public class AdstirNativeAd {

    private AdstirNativeAdListener mListener;

    public AdstirNativeAd(Activity activity, String mediaId, int spot) {
    }

    public void setSponsoredText(String text) {
    }

    public void setIcon(boolean icon) {
    }

    public void setListener(AdstirNativeAdListener listener) {
        mListener = listener;
    }

    public void getAd() {
        if (mListener != null) {
            mListener.onFailed();
        }
    }

    public void destroy() {
        mListener = null;
    }
}
