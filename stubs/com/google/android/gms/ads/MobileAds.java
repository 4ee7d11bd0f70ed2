/*
 * Stand-in for Google's ad service (Google Mobile Ads SDK), which cannot be had here: there is no
 * service to start, and each caller gets a rewarded video of its own.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
