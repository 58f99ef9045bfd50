/*
 * Stand-in for the ad service's banner view (com.google.android.gms.ads.AdView), which is not
 * served here. It loads no ads: loadAd shows a plain grey "Ad" placeholder in its place.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setMinHeight(100);
        setVisibility(View.VISIBLE);
    }
}
