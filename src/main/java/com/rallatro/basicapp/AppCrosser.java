package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Offers one of the promoted apps after both enough launches and enough days have passed, the way
 * AppRater and AppSharer prompt.
 */
public class AppCrosser {
    private final static int DAYS_UNTIL_PROMPT = 2;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Call once per launch with the app to offer. The cross counters are kept apart from the
     * rating and sharing counters.
     */
    public static void app_launched(Context mContext, AppModel app) {

        SessionManager sessionManager = new SessionManager(mContext);
        long launch_count = sessionManager.getCrossLaunchCount() + 1;
        sessionManager.setCrossLaunchCount(launch_count);
        Long date_firstLaunch = sessionManager.getCrossLaunchEpoch();
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setCrossLaunchEpoch(date_firstLaunch);
        }

        if (!MainActivity.AD_CURRENTLY_SHOWN && launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {

                MainActivity.AD_CURRENTLY_SHOWN = true;
                showCrossDialog(mContext, app);

                // The cycle restarts after every prompt.
                sessionManager.setCrossLaunchEpoch(System.currentTimeMillis());
                sessionManager.setCrossLaunchCount(0);
            }
        }
    }

    /**
     * mContext must be an Activity, because the tracker calls cast it to one.
     */
    public static void showCrossDialog(final Context mContext, final AppModel app) {
        final String appCode = Uri.parse(app.appUri).getQueryParameter("id");
        new AlertDialog.Builder(mContext)
                .setTitle(app.appName)
                .setMessage("Try " + app.appName + ", it's FREE!")
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.getTracker((Activity) mContext).adClicked(appCode, app.appName, "cross");
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.appUri)));
                    }
                })
                .setNegativeButton("Not Now", null)
                .show();
        Utilities.getTracker((Activity) mContext).adViewed(appCode, app.appName, "cross");
    }
}
