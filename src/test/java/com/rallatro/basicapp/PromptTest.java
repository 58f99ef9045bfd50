/*
 * Checks the action-bar menu actions and the timed prompts MainActivity raises: the rate prompt
 * with its "Not now", "No thanks" and feedback paths, the share prompt with its longer wait once
 * the app has been shared, and the daily reminder alarm and its notification. Most tests preset
 * SessionManager counters and epochs so that the next AppRater.app_launched or
 * AppSharer.app_launched call is due, then read the newest dialog and click its buttons by view
 * id. Tracking is checked through pendingEvents() after goOffline(), and the static
 * MainActivity.AD_CURRENTLY_SHOWN is cleared wherever a second prompt has to appear.
 */
package com.rallatro.basicapp;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromptTest extends AppCase {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms in one day.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The prompts use their own layout buttons, so they are found by view id rather than
     * AlertDialog button constants; idling then runs whatever the click posted.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the intent is a chooser, then reads the text of the intent it wraps.
     */
    private static String chooserText(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuActionsOpenTheirPagesAndAreTracked() throws Exception {
        MainActivity activity = launch(null);
        recipeList(activity, 10);
        goOffline();
        // items[i] must open uris[i]; the two arrays are paired by index.
        int[] items = {R.id.action_moreapps, R.id.action_likeus, R.id.action_followus, R.id.action_rateus};
        String[] uris = {"market://search?q=pub:Rallatro", "https://www.facebook.com/rallatro",
                "https://twitter.com/rallatro", "market://details?id=com.rallatro.basicapp"};
        for (int i = 0; i < items.length; i++) {
            clickMenuItem(activity, items[i]);
            assertEquals(uris[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
        clickMenuItem(activity, R.id.action_share_app);
        assertEquals("Find amazing recipe book recipes. Download the app now:\n"
                + "https://play.google.com/store/apps/details?id=com.rallatro.basicapp",
                chooserText(shadowOf(activity).getNextStartedActivity()));
        // Each title is passed as the assertion message, so a failure names the menu action whose
        // event is missing.
        for (String title : new String[] {"More Apps", "Like Us", "Follow Us", "Rate Us", "Share"}) {
            assertTrue(title, pendingEvents().contains("{\"info\":\"" + title + "\",\"desc\":\"Action Bar - Menu\"}"));
        }
    }

    @Test
    public void rateAndSharePromptsShowWhenDue() throws Exception {
        SessionManager session = new SessionManager(context());
        // Count 2 and a first launch three days back make the rate prompt due on this launch; the
        // 15-second idle lets its delayed dialog appear.
        session.setLaunchCount(2);
        session.setFirstLaunchEpoch(System.currentTimeMillis() - 3 * DAY);
        MainActivity activity = launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AlertDialog rate = latestDialog();
        click(rate, R.id.done_button);
        assertEquals("market://details?id=com.rallatro.basicapp", shadowOf(activity).getNextStartedActivity().getDataString());
        // Rating from the dialog sets doNotShowRate, which the later AppRater calls in this class
        // rely on.
        assertTrue(session.doNotShowRate());
        assertFalse(rate.isShowing());

        // The earlier prompt leaves the static flag set, and a set flag can hold a prompt back, so
        // it is cleared before the share prompt.
        MainActivity.AD_CURRENTLY_SHOWN = false;
        session.setShareLaunchCount(2);
        // Count 2 and an epoch five days old make the share prompt due on this launch.
        session.setShareLaunchEpoch(System.currentTimeMillis() - 5 * DAY);
        activity = launch(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        click(latestDialog(), R.id.done_button);
        assertTrue(chooserText(shadowOf(activity).getNextStartedActivity()).startsWith("Find amazing recipe book"));
        assertTrue(session.sharedFlag());
    }

    @Test
    public void notNowKeepsPromptingAndNoThanksAsksForFeedback() throws Exception {
        MainActivity activity = launch(null);
        SessionManager session = new SessionManager(activity);
        session.setLaunchCount(2);
        session.setFirstLaunchEpoch(System.currentTimeMillis() - 3 * DAY);
        AppRater.app_launched(activity);
        // Showing the prompt restarts its count at 0 and its epoch at the present.
        assertEquals(0, session.getLaunchCount());
        assertTrue(session.getFirstLaunchEpoch() > System.currentTimeMillis() - DAY);
        click(latestDialog(), R.id.not_now_button);
        AppRater.app_launched(activity);
        // After "Not now" the launches count again from 0, so the prompt can come back.
        assertEquals(1, session.getLaunchCount());

        session.setLaunchCount(2);
        session.setFirstLaunchEpoch(System.currentTimeMillis() - 3 * DAY);
        MainActivity.AD_CURRENTLY_SHOWN = false;
        AppRater.app_launched(activity);
        // "No thanks" stops future rate prompts and opens the feedback dialog read below.
        click(latestDialog(), R.id.cancel_button);
        assertTrue(session.doNotShowRate());
        AppRater.app_launched(activity);
        // With doNotShowRate set, a launch no longer adds to the count.
        assertEquals(0, session.getLaunchCount());

        goOffline();
        AlertDialog feedback = latestDialog();
        // An empty feedback form closes quietly: no toast and no feedback event.
        click(feedback, R.id.done_button);
        assertFalse(feedback.isShowing());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(pendingEvents().contains("\"typ\":\"feedback\""));
        AppRater.showUnlikeDialog(activity);
        feedback = latestDialog();
        ((EditText) feedback.findViewById(R.id.update_text)).setText("More soups");
        ((EditText) feedback.findViewById(R.id.email_text)).setText("cook@example.com");
        click(feedback, R.id.done_button);
        // Filled fields are sent as one feedback event and confirmed with a toast.
        assertTrue(pendingEvents().contains("{\"feedback\":\"More soups\",\"email\":\"cook@example.com\"}"));
        assertEquals("Thank you, We have received your feedback", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWaitsSevenDaysOnceShared() throws Exception {
        MainActivity activity = launch(null);
        SessionManager session = new SessionManager(activity);
        session.setSharedFlag(true);
        session.setShareLaunchCount(2);
        // Once shared, six days are not enough: the launch is still counted (2 to 3) but no prompt
        // shows; seven days are.
        session.setShareLaunchEpoch(System.currentTimeMillis() - 6 * DAY);
        AppSharer.app_launched(activity);
        assertNull(latestDialog());
        assertEquals(3, session.getShareLaunchCount());
        session.setShareLaunchEpoch(System.currentTimeMillis() - 7 * DAY);
        AppSharer.app_launched(activity);
        click(latestDialog(), R.id.cancel_button);
        // Cancelling clears the shared flag and restarts the count, so the shorter wait applies
        // again.
        assertFalse(session.sharedFlag());
        assertEquals(0, session.getShareLaunchCount());
    }

    @Test
    public void dailyReminderOpensTheAppFromItsNotification() throws Exception {
        launch(null);
        launch(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Two launches leave a single alarm, so scheduling again does not add a second one.
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        Calendar expected = Calendar.getInstance();
        // The alarm fires at 18:30 today, or tomorrow once 18:30 has passed: at 19:05, 19 * 60 + 5
        // = 1145 is at least 1110, so the expected day moves on by one.
        if (expected.get(Calendar.HOUR_OF_DAY) * 60 + expected.get(Calendar.MINUTE) >= 18 * 60 + 30) {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(scheduled.get(0).getTriggerAtMs());
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), trigger.get(Calendar.DAY_OF_YEAR));
        assertEquals(18, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));

        // Firing the alarm's PendingIntent directly and idling lets its receiver post the reminder
        // notification.
        scheduled.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        goOffline();
        // Opening the notification's saved intent starts MainActivity, which records that it was
        // opened from the notification.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(pendingEvents().contains("\"mode\":\"notification\""));
    }
}
