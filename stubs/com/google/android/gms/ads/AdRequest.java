// Stand-in for Google Mobile Ads' AdRequest: ads can't be had here; no ad ever loads.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        /**
         * The device ID is ignored here, unlike Google Mobile Ads, which marks that device for
         * test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
