package com.rallatro.basicapp;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Base of both screens.
 */
public class MyActivity extends AppCompatActivity {

    /**
     * Loads a banner into the layout's adView.
     */
    public void loadBannerAd() {
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
