/*
 * Stand-in for Google's ad service (Google Mobile Ads SDK), which cannot be had here: a banner view
 * that, once its request is loaded, shows a plain placeholder where the ad would be.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private static final int PLACEHOLDER_COLOR = Color.DKGRAY;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(PLACEHOLDER_COLOR);
    }
}
