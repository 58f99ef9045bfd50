package com.norbenex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the tracker's pending batch, a JSON array of events, in its own preferences file.
 */
public class SessionManager {

    private static final String PREF_NAME = "norbenex_analytics";
    private static final String ANALYTICS_PENDING = "analytics_pending";

    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "[]" until a batch has been stored.
     */
    public String getAnalyticsPending() { return pref.getString(ANALYTICS_PENDING, "[]"); }

    public void setAnalyticsPending(String set) {
        pref.edit().putString(ANALYTICS_PENDING, set).commit();
    }
}
