/*
 * Checks how MainActivity acts on the status configuration the backend serves for this app: a
 * moved-app notice that cannot be dismissed, compulsory and optional update dialogs, and the flag
 * that shows or hides the banner ad. launchWithStatus writes a config into the backend's "status"
 * data before launch and waits for a dialog to show. Buttons that end the process are clicked
 * through clickExiting, which turns System.exit into a SecurityException and restores the old
 * SecurityManager afterwards.
 */
package com.rallatro.basicapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.rallatro.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class StatusTest extends AppCase {

    private MainActivity launchWithStatus(String config) throws Exception {
        // JsonObject.add replaces this app's entry, so each call sets a whole new config.
        backend.data().getAsJsonObject("status").add("comrallatrobasicapp", JsonParser.parseString(config));
        MainActivity activity = launch(null);
        assertTrue(AppHost.waitFor(() -> latestDialog() != null && latestDialog().isShowing()));
        return activity;
    }

    /** Clicks a button that ends the process, stopping the exit so that the test goes on. */
    @SuppressWarnings("removal")
    private static void clickExiting(AlertDialog dialog, int button) {
        // The previous manager is kept so the finally block can put it back and later tests run
        // without exit checks.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if the click did not try to exit.
            fail("the app should have ended");
        } catch (SecurityException expected) {
            // The app must exit with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void movedAppOffersTheNewAppAndCannotBeDismissed() throws Exception {
        MainActivity activity = launchWithStatus("{\"st\":{\"im\":true,\"mo\":\"market://details?id=com.rallatro.newapp\","
                + "\"su\":{\"tt\":\"\",\"t\":\"We moved.\"}}}");
        AlertDialog dialog = latestDialog();
        assertEquals("New App Available", shadowOf(dialog).getTitle().toString());
        assertEquals("We moved.", shadowOf(dialog).getMessage().toString());
        // The moved-app dialog cannot be cancelled; its button opens the new app's store page,
        // finishes the activity and exits.
        assertFalse(shadowOf(dialog).isCancelable());
        clickExiting(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.rallatro.newapp", opened.getDataString());
    }

    @Test
    public void versionsAboveAppVerAskForAnUpdate() throws Exception {
        MainActivity activity = launchWithStatus("{\"st\":{\"mi\":6,\"pv\":7}}");
        AlertDialog compulsory = latestDialog();
        assertEquals("Please Update", shadowOf(compulsory).getTitle().toString());
        assertFalse(shadowOf(compulsory).isCancelable());
        // The compulsory dialog cannot be cancelled, and its negative button finishes and exits.
        clickExiting(compulsory, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        // With both numbers one lower the update is optional: the dialog takes its title from the
        // config, can be cancelled, and opens the store page when accepted.
        activity = launchWithStatus("{\"st\":{\"mi\":5,\"pv\":6,\"op\":{\"tt\":\"Fresh recipes\"}}}");
        AlertDialog optional = latestDialog();
        assertEquals("Fresh recipes", shadowOf(optional).getTitle().toString());
        assertEquals("New update for the app is available. Would you like to update?",
                shadowOf(optional).getMessage().toString());
        assertTrue(shadowOf(optional).isCancelable());
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> !optional.isShowing()));
        assertEquals("market://details?id=com.rallatro.basicapp",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void bannerFlagLoadsOrHidesTheAd() throws Exception {
        MainActivity activity = launch(null);
        TextView ad = activity.findViewById(R.id.adView);
        // With no ad settings in the status, the ad view loads and shows the "Ad" text set by
        // AdView.loadAd.
        assertTrue(AppHost.waitFor(() -> "Ad".equals(ad.getText().toString())));
        assertTrue(Config.SHOW_AD);
        recipeList(activity, 10).getChildAt(0).performClick();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("Ad", ((TextView) detail.findViewById(R.id.adView)).getText().toString());

        backend.data().getAsJsonObject("status").add("comrallatrobasicapp",
                JsonParser.parseString("{\"st\":{},\"ad\":{\"eb\":{\"sh\":false}}}"));
        View hidden = launch(null).findViewById(R.id.adView);
        // A config whose ad flag is false hides the ad view on the next launch.
        assertTrue(AppHost.waitFor(() -> hidden.getVisibility() == View.GONE));
    }
}
