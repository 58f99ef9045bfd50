/*
 * Drives the promotion features through a launched MainActivity against the test backend: the
 * banner that advertises another listed app, the offer made on the first back press, the
 * cross-promotion prompt with its launch count and day counter, and the filtering of the app feed.
 * Each test seeds state first, through the backend's "apps" data or SessionManager's counters and
 * epochs, and then steps the main looper or polls with AppHost.waitFor so delayed and background
 * work can finish. MainActivity.AD_CURRENTLY_SHOWN is a static flag shared between tests, and the
 * cross prompt both reads and sets it.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.rallatro.host.AppHost;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromotionTest extends AppCase {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the trailing L makes the last multiplication long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * JsonObject.add replaces any existing "apps" member, so each call sets the whole feed the
     * backend serves.
     */
    private void setApps(String json) {
        backend.data().add("apps", JsonParser.parseString(json));
    }

    /**
     * Fails the test unless the banner becomes visible within AppHost.waitFor's limit.
     */
    private static MainActivity launchWithBanner() throws Exception {
        MainActivity activity = launch(null);
        View banner = activity.findViewById(R.id.app_lyt);
        assertTrue(AppHost.waitFor(() -> banner.getVisibility() == View.VISIBLE));
        return activity;
    }

    @Test
    public void bannerPromotesAnUninstalledAppAndCrossPromptFollows() throws Exception {
        // Marking one listed app as installed leaves the banner to promote one that is not
        // installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.rallatro.cakes";
        shadowOf(context().getPackageManager()).installPackage(installed);
        SessionManager session = new SessionManager(context());
        // Count 2 and an epoch three days back make this launch the third one after more than two
        // days, so the cross prompt is due.
        session.setCrossLaunchCount(2);
        session.setCrossLaunchEpoch(System.currentTimeMillis() - 3 * DAY);

        MainActivity activity = launchWithBanner();
        TextView text = activity.findViewById(R.id.download_text);
        assertTrue(AppHost.waitFor(() -> text.getText().length() > 0));
        assertEquals("Click here to install Smoothie Lab for FREE", text.getText().toString());
        View banner = activity.findViewById(R.id.app_lyt);
        // The banner background is a plain ColorDrawable whose color must equal one of the four
        // promo palette colors.
        int color = ((ColorDrawable) banner.getBackground()).getColor();
        assertTrue(Arrays.asList(R.color.banner_promo_bg_1, R.color.banner_promo_bg_2, R.color.banner_promo_bg_3,
                R.color.banner_promo_bg_4).stream().anyMatch(id -> activity.getResources().getColor(id) == color));
        int shown = text.getVisibility();
        // The download text is expected to blink, so its visibility must change from the value
        // first seen.
        assertTrue(AppHost.waitFor(() -> text.getVisibility() != shown));

        goOffline();
        banner.performClick();
        assertEquals("market://details?id=com.rallatro.smoothies", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(pendingEvents().contains("\"typ\":\"adclick\""));

        // Advancing the main looper's clock by 15 seconds runs the delayed cross prompt, which
        // names the app the banner promoted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("Smoothie Lab", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void bannerStopsBlinkingWithTheScreen() throws Exception {
        ActivityController<? extends Activity> screen = AppHost.launch(null);
        TextView text = screen.get().findViewById(R.id.download_text);
        int shown = text.getVisibility();
        // Real time is left to pass after destroy and the looper is then drained; an unchanged
        // visibility shows the blinking ended with the screen.
        screen.pause().stop().destroy();
        Thread.sleep(2600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, text.getVisibility());
    }

    @Test
    public void firstBackPressOffersAListedApp() throws Exception {
        MainActivity activity = launchWithBanner();
        activity.onBackPressed();
        AlertDialog dialog = latestDialog();
        String name = shadowOf(dialog).getTitle().toString();
        assertEquals("Install " + name + " for FREE!", shadowOf(dialog).getMessage().toString());
        // Accepting opens the store page but keeps the activity alive; only the next back press
        // finishes it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getDataString().startsWith("market://details?id=com.rallatro."));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = launchWithBanner();
        activity.onBackPressed();
        // Declining the offer on a fresh launch finishes the activity at once.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoListedAppsBackLeaves() throws Exception {
        // With an empty feed there is nothing to offer, so the first back press leaves without a
        // dialog.
        setApps("[]");
        MainActivity activity = launch(null);
        recipeList(activity, 10);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedKeepsAppsTaggedForThisAppOrUntagged() throws Exception {
        // A is kept though spaces surround its comma, B is dropped though "recipesx" begins with
        // "recipes", and C has no tags at all; the expected result is A and C in feed order.
        setApps("[{\"name\":\"A\",\"uri\":\"u\",\"tags\":\"baking , recipes\"},{\"name\":\"B\",\"uri\":\"u\",\"tags\":\"recipesx,food\"},"
                + "{\"name\":\"C\",\"uri\":\"u\"}]");
        List<String> names = new ArrayList<String>();
        DataManager.fetchApps(context(), (apps, error) -> apps.forEach(app -> names.add(app.appName)));
        assertTrue(AppHost.waitFor(() -> !names.isEmpty()));
        assertEquals(Arrays.asList("A", "C"), names);
    }

    @Test
    public void crossPromptNeedsThreeLaunchesAndTwoDaysAndNoOtherPrompt() throws Exception {
        MainActivity activity = launch(null);
        AppModel app = new AppModel(JsonParser.parseString(
                "{\"name\":\"Cake Master\",\"uri\":\"market://details?id=com.rallatro.cakes\"}").getAsJsonObject());
        SessionManager session = new SessionManager(activity);
        // Two launches with a fresh epoch, then a third with an epoch one day old, reach count 3
        // but no prompt, as the day rule is not yet met.
        AppCrosser.app_launched(activity, app);
        AppCrosser.app_launched(activity, app);
        session.setCrossLaunchEpoch(System.currentTimeMillis() - DAY);
        AppCrosser.app_launched(activity, app);
        assertEquals(null, latestDialog());
        assertEquals(3, session.getCrossLaunchCount());

        session.setCrossLaunchEpoch(System.currentTimeMillis() - 2 * DAY);
        // Two days have now passed, but the static flag set to true holds the prompt back.
        MainActivity.AD_CURRENTLY_SHOWN = true;
        AppCrosser.app_launched(activity, app);
        assertEquals(null, latestDialog());

        MainActivity.AD_CURRENTLY_SHOWN = false;
        // Once the prompt shows, it sets the static flag and restarts its count at 0 and its epoch
        // at the present.
        AppCrosser.app_launched(activity, app);
        assertEquals("Cake Master", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(MainActivity.AD_CURRENTLY_SHOWN);
        assertEquals(0, session.getCrossLaunchCount());
        assertTrue(session.getCrossLaunchEpoch() > System.currentTimeMillis() - DAY);
    }
}
