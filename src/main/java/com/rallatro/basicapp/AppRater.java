/*
 * Decides when to ask the user to rate the app and runs the rate and feedback dialogs.
 * app_launched is meant to run once per launch: it counts launches in SessionManager, stores the
 * first-launch time, and opens the rate dialog once at least 3 launches and 3 days have passed
 * since that time. The rate dialog's buttons either open the store, postpone the prompt, or turn
 * it off and open a feedback dialog. The static MainActivity.AD_CURRENTLY_SHOWN flag is checked
 * before prompting and is set when a prompt is shown.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AppRater {
    /**
     * Minimum age of the stored epoch before prompting; 3 days is 259,200,000 ms, which still fits
     * in the int product computed below.
     */
    private final static int DAYS_UNTIL_PROMPT = 3;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;



    /**
     * Each call adds one to the stored launch count, whether or not a prompt follows.
     */
    public static void app_launched(Context mContext) {

        SessionManager sessionManager = new SessionManager(mContext);
        // While the opt-out flag is true, nothing is counted or stored, so the count and epoch
        // stay frozen.
        if (sessionManager.doNotShowRate()) { return ; }

        long launch_count = sessionManager.getLaunchCount() + 1;
        sessionManager.setLaunchCount(launch_count);
        // Get date of first launch
        Long date_firstLaunch = sessionManager.getFirstLaunchEpoch();
        // A stored 0 means no epoch has been saved yet, so the current launch becomes the start of
        // the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setFirstLaunchEpoch(date_firstLaunch);
        }

        // Wait at least n days before opening
        if (!MainActivity.AD_CURRENTLY_SHOWN && launch_count >= LAUNCHES_UNTIL_PROMPT) {

            // Example: the epoch is set on day 0 and the count reaches 3 on day 1, which is too
            // early; a launch on day 3.5 with a count of 5 passes both tests.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {

                // Because the condition above requires this flag to be false, later launches skip
                // the prompt while it stays true.
                MainActivity.AD_CURRENTLY_SHOWN = true;
                showRateDialog(mContext,sessionManager);

                // Reset times
                long date_thisLaunch = System.currentTimeMillis();
                // show() does not wait for an answer, so this reset runs at once: a fresh cycle of
                // 3 launches and 3 days starts whichever button is pressed.
                sessionManager.setFirstLaunchEpoch(date_thisLaunch);
                sessionManager.setLaunchCount(0);
            }
        }
    }


    /**
     * The context is cast to Activity for tracking, so it must be an Activity or a
     * ClassCastException is thrown.
     */
    public static void showRateDialog(final Context mContext, final SessionManager sessionManager) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialogue_rate, null);

        TextView rateText = (TextView) convertView.findViewById(R.id.rate_text);
        TextView titleText = (TextView) convertView.findViewById(R.id.title_text);

        rateText.setText(mContext.getResources().getString(R.string.rate_body));
        titleText.setText(mContext.getResources().getString(R.string.rate_title));


        // Build Alert Dialogue
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("");


        // View
        builder.setView(convertView);
        final AlertDialog dialog = builder.create();

        // Dialog Show Displays
        dialog.show();

        // Tracking
        Utilities.getTracker((Activity) mContext).viewShowed("Rate Alert", "Auto alert after 3 days");


        // Rate Now Button
        final Button rateButton = (Button)convertView.findViewById(R.id.done_button);
        rateButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                rateNow(mContext);
                // Tracking
                Utilities.getTracker((Activity)mContext).buttonClicked(rateButton.getText().toString(), "Inside rate alert box");
                // Rating turns the prompt off for good, because app_launched returns early once
                // this flag is true.
                sessionManager.setDoNotShowRate(true);
                dialog.dismiss();
            }
        });

        // Rate Later Button
        final Button notNowButton = (Button)convertView.findViewById(R.id.not_now_button);
        notNowButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Utilities.getTracker((Activity)mContext).buttonClicked(notNowButton.getText().toString(), "Inside rate alert box");
                // Leaving the flag false lets the prompt come back after another full cycle.
                sessionManager.setDoNotShowRate(false);
                dialog.dismiss();
            }
        });

        // Cancel Button
        final Button cancelButton = (Button)convertView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {
                Utilities.getTracker((Activity)mContext).buttonClicked(cancelButton.getText().toString(), "Inside rate alert box");
                // Cancel turns the prompt off and sends the user to the feedback form instead.
                sessionManager.setDoNotShowRate(true);

                showUnlikeDialog(mContext);

                dialog.dismiss();
            }
        });
    }

    /**
     * Shows a feedback form whose send button reports the message and optional email through the
     * tracker.
     */
    public static void showUnlikeDialog(final Context mContext) {


        LayoutInflater inflater;
        inflater = (LayoutInflater) mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialogue_feedback, null);


        final TextView updateText = (TextView) convertView.findViewById(R.id.update_text);

        final TextView emailText = (TextView) convertView.findViewById(R.id.email_text);
        updateText.setHintTextColor(Color.DKGRAY);
        emailText.setHintTextColor(Color.DKGRAY);



        // Build Alert Dialogue
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("");


        // View
        builder.setView(convertView);
        final AlertDialog dialog = builder.create();

        // Dialog Show Displays
        dialog.show();

        // Tracking
        Utilities.getTracker((Activity) mContext).viewShowed("feedback view", "Dislike button clicked");


        // Send Feedback Button
        Button sendButton = (Button)convertView.findViewById(R.id.done_button);
        sendButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                // Feedback is sent only when the message field is non-empty; the email field may
                // be blank.
                if (!updateText.getText().toString().equals("")) {
                    Utilities.getTracker((Activity)mContext).sendFeedback(updateText.getText().toString(), emailText.getText().toString());
                    Toast.makeText(mContext, "Thank you, We have received your feedback", Toast.LENGTH_SHORT).show();
                }

                dialog.dismiss();
            }
        });

        // Cancel Button
        Button cancelButton = (Button)convertView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v) {

                dialog.dismiss();
            }
        });
    }

    /**
     * Tries the store app's market: URI first and falls back to the web listing if no activity can
     * handle it.
     */
    public static void rateNow(Context context)
    {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // No store app: the store's web page is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }
}
