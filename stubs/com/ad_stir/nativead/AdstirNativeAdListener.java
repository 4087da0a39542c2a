// Stand-in for AdStir's native ad listener: only onFailed() is ever called here.
package com.ad_stir.nativead;

public interface AdstirNativeAdListener {

    void onReceive(AdstirNativeAdResponse response);

    void onFailed();
}
