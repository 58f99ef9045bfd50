/*
 * Runs before any activity, so the tracker is configured here from the account, key and queue
 * string resources. The image loader is also initialised here, before any screen or RecipeAdapter
 * uses it.
 */
package com.rallatro.basicapp;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norbenex.Analytics;

/**
 * The application: sets up the analytics tracker and the image loader.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.setUpTracker(this, getString(R.string.analytics_account),
                getString(R.string.analytics_key), getString(R.string.analytics_queue));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Hands out the shared tracker that onCreate set up.
     */
    public Analytics getTracker() {
        return Analytics.getTracker();
    }
}
