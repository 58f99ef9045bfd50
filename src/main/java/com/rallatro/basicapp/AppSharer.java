/*
 * Decides when to suggest sharing the app and shows the share dialog. app_launched keeps its own
 * launch count and epoch in SessionManager, separate from the rating prompt. It prompts once at
 * least 3 launches have been counted and 5 days have passed, or 7 days if the user shared last
 * time. The dialog's buttons record whether the user shared, and that choice sets the next waiting
 * period.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class AppSharer {
    /**
     * Base wait in days; it becomes 7 after a share, which is 604,800,000 ms and still fits in an
     * int.
     */
    private final static int DAYS_UNTIL_PROMPT = 5;
    private final static int LAUNCHES_UNTIL_PROMPT = 3;



    /**
     * This prompt does not check the opt-out or AD_CURRENTLY_SHOWN flags, so it can appear on the
     * same launch as the rate prompt.
     */
    public static void app_launched(Context mContext) {

        SessionManager sessionManager = new SessionManager(mContext);
        long launch_count = sessionManager.getShareLaunchCount() + 1;
        sessionManager.setShareLaunchCount(launch_count);
        // Get date of first launch
        Long date_firstLaunch = sessionManager.getShareLaunchEpoch();
        // A stored 0 means this is the first counted launch, so the waiting period starts now.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            sessionManager.setShareLaunchEpoch(date_firstLaunch);
        }

        int daysUntilPrompt;
        // Example: after a share the flag is true, so the wait is 5 + 2 = 7 days before the next
        // prompt.
        if(sessionManager.sharedFlag()) {
            daysUntilPrompt = DAYS_UNTIL_PROMPT + 2;
        }
        else  daysUntilPrompt = DAYS_UNTIL_PROMPT;

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {

            if (System.currentTimeMillis() >= date_firstLaunch +
                    (daysUntilPrompt * 24 * 60 * 60 * 1000)) {

                MainActivity.AD_CURRENTLY_SHOWN = true;
                showShareDialog(mContext,sessionManager);

                // Reset times
                long date_thisLaunch = System.currentTimeMillis();
                // The reset happens right after show() returns, so every outcome starts a new
                // cycle of 3 launches and a wait measured from now.
                sessionManager.setShareLaunchEpoch(date_thisLaunch);
                sessionManager.setShareLaunchCount(0);
            }
        }
    }

   /**
    * The context is cast to Activity for tracking, so it must be an Activity.
    */
   public static void showShareDialog(final Context mContext, final SessionManager sessionManager) {
        LayoutInflater inflater;
        inflater = (LayoutInflater) mContext.getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.dialogue_share, null);

       // Build Alert Dialogue
       final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
       builder.setTitle("");


       // View
       builder.setView(convertView);
       final AlertDialog dialog = builder.create();

       // Dialog Show Displays
       dialog.show();

       // Tracking
       Utilities.getTracker((Activity) mContext).viewShowed("Share Alert", "Auto alert after 5 days");


       // Share Now Button
       final Button shareButton = (Button)convertView.findViewById(R.id.done_button);
       shareButton.setOnClickListener(new View.OnClickListener(){

           public void onClick(View v) {
               shareNow(mContext);
               // Tracking
               Utilities.getTracker((Activity)mContext).buttonClicked(shareButton.getText().toString(), "Inside share alert box");
               sessionManager.setSharedFlag(true);
               dialog.dismiss();
           }
       });


       // Cancel Button
       final Button cancelButton = (Button)convertView.findViewById(R.id.cancel_button);
       cancelButton.setOnClickListener(new View.OnClickListener(){

           public void onClick(View v) {
               // Cancel clears the flag, so the next wait goes back to 5 days.
               sessionManager.setSharedFlag(false);
               dialog.dismiss();
           }
       });
   }


  /**
   * Sends plain text with the store link through the system chooser; the app name is lower-cased
   * inside the message.
   */
  public static void shareNow(Context context) {

      String uri = "https://play.google.com/store/apps/details?id=" + context.getPackageName();

      String shareBody = "Find amazing " + context.getResources().getString(R.string.app_name).toLowerCase() + " wallpapers. Download the app now:\n" + uri;
      Intent sharingIntent = new Intent(Intent.ACTION_SEND);
      sharingIntent.setType("text/plain");
      sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
      context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
  }
}
