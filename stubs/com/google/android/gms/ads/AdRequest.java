/*
 * Stand-in for Google's ad service (Google Mobile Ads SDK), which cannot be had here: an ad request
 * carries nothing, since the stand-in serves no real ads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
