/*
 * Wraps one private SharedPreferences file, named by the session_pref string resource. It pairs a
 * getter and a setter for each stored key: alarm status, filter, rate prompt, launch counts and
 * dates, share data and cross-launch data. Each setter opens a new editor, writes one value and
 * commits it synchronously. Getters return false, 0 or "All" when a key is absent.
 */
package com.rallatro.basicapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Manages shared preferences and session for the app
 */

public class SessionManager {

    /**
     * Preference key names. Renaming one leaves the value stored under the old name unreachable.
     */
    private static final String CROSS_DATE = "cross_date";
    private static final String CROSS_LAUNCH_COUNT = "cross_launch_count";
    private static final String SHARE_DATE = "share_date";
    private static final String FILTER_SELECTED = "filter";
    private static final String DO_NOT_SHOW_RATE = "dont_show_again";
    private static final String SHARE_LAUNCH_COUNT = "share_launch_count";
    private static final String DATE_FIRST_LAUNCH = "date_first_launch";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String SHARED_FLAG = "shared";
    private static final String IS_ALARM_SET = "alarm_set";

    SharedPreferences pref;
    /**
     * Replaced by a fresh editor in every setter, so no edits carry over between calls.
     */
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;


    public SessionManager(Context context) {

        this._context = context;
        // The file name comes from a resource, so every instance with the same resource shares the
        // same stored values.
        pref = _context.getSharedPreferences(context.getResources().getString(R.string.session_pref), PRIVATE_MODE);

    }

    public boolean getAlarmStatus() { return pref.getBoolean(IS_ALARM_SET, false); }

    public void setAlarmStatus(boolean set){
        editor = pref.edit();
        editor.putBoolean(IS_ALARM_SET, set);
        // commit writes the value synchronously before returning, as every setter here does.
        editor.commit();
    }

    /**
     * Returns "All" when no filter has been saved.
     */
    public String getFilter() { return pref.getString(FILTER_SELECTED, "All"); }

    public void setFilter(String set){
        editor = pref.edit();
        editor.putString(FILTER_SELECTED, set);
        editor.commit();
    }

    public boolean doNotShowRate() { return pref.getBoolean(DO_NOT_SHOW_RATE, false); }

    public void setDoNotShowRate(boolean set){
        editor = pref.edit();
        editor.putBoolean(DO_NOT_SHOW_RATE, set);
        editor.commit();
    }

    /**
     * Returns 0 until setLaunchCount is first called.
     */
    public long getLaunchCount() { return pref.getLong(LAUNCH_COUNT, 0); }

    public void setLaunchCount(long set){
        editor = pref.edit();
        editor.putLong(LAUNCH_COUNT, set);
        editor.commit();
    }

    /**
     * Returns 0 when no first-launch time has been stored.
     */
    public long getFirstLaunchEpoch() { return pref.getLong(DATE_FIRST_LAUNCH, 0); }

    public void setFirstLaunchEpoch(long set){
        editor = pref.edit();
        editor.putLong(DATE_FIRST_LAUNCH, set);
        editor.commit();
    }

    public long getShareLaunchEpoch() { return pref.getLong(SHARE_DATE, 0); }

    public void setShareLaunchEpoch(long set){
        editor = pref.edit();
        editor.putLong(SHARE_DATE, set);
        editor.commit();
    }

    /**
     * Returns 0 until setShareLaunchCount is first called.
     */
    public long getShareLaunchCount() { return pref.getLong(SHARE_LAUNCH_COUNT, 0); }

    public void setShareLaunchCount(long set){
        editor = pref.edit();
        editor.putLong(SHARE_LAUNCH_COUNT, set);
        editor.commit();
    }

    public boolean sharedFlag() { return pref.getBoolean(SHARED_FLAG, false); }

    public void setSharedFlag(boolean set){
        editor = pref.edit();
        editor.putBoolean(SHARED_FLAG, set);
        editor.commit();
    }

    public long getCrossLaunchEpoch() { return pref.getLong(CROSS_DATE, 0); }

    public void setCrossLaunchEpoch(long set){
        editor = pref.edit();
        editor.putLong(CROSS_DATE, set);
        editor.commit();
    }

    /**
     * Returns 0 until setCrossLaunchCount is first called.
     */
    public long getCrossLaunchCount() { return pref.getLong(CROSS_LAUNCH_COUNT, 0); }

    public void setCrossLaunchCount(long set){
        editor = pref.edit();
        editor.putLong(CROSS_LAUNCH_COUNT, set);
        editor.commit();
    }
}
