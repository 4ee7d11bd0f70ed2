/*
 * Stand-in for Google's ad service (Google Mobile Ads SDK), which cannot be had here: the reward
 * a watched video earns.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    int getAmount();
}
