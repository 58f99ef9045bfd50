/*
 * Stand-in for the ad service's request (com.google.android.gms.ads.AdRequest), which is not
 * served here. It carries nothing; AdView's stand-in shows a placeholder for it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
