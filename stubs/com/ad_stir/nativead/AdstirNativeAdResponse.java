// Stand-in for AdStir's native ad response: never made here, as no ad ever arrives.
package com.ad_stir.nativead;

import android.app.Activity;
import android.widget.ImageView;

public class AdstirNativeAdResponse {

    private String title;

    AdstirNativeAdResponse() {
    }

    public String getTitle() {
        return title;
    }

    public void bindIconToImageView(Activity activity, ImageView imageView) {
    }

    public void click() {
    }

    public void impression() {
    }
}
