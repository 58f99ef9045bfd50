/*
 * Stand-in for the Android device that runs the app: Robolectric is the Android here, and this
 * helper does what the device's launcher would. It creates the analytics queue the way the real
 * one would already exist, starts the launcher activity that the manifest names (App is created
 * first, from the manifest, by Robolectric), or MainActivity with ACTION_SEARCH for a query, and
 * runs the main looper while the app's background requests finish.
 */
package com.rallatro.host;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.queue.CloudQueue;
import com.rallatro.basicapp.MainActivity;
import com.rallatro.basicapp.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    /** The analytics queue that App's settings name, created if missing. */
    public static CloudQueue analyticsQueue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CloudQueue queue = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;AccountName="
                        + context.getString(R.string.analytics_account) + ";AccountKey="
                        + context.getString(R.string.analytics_key))
                .createCloudQueueClient().getQueueReference(context.getString(R.string.analytics_queue));
        queue.createIfNotExists();
        return queue;
    }

    /** Starts the launcher activity, or MainActivity searching for query when one is given. */
    public static ActivityController<? extends Activity> launch(String query) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b9c41e07ad386");
        Intent intent;
        if (query == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_SEARCH).setClass(context, MainActivity.class)
                    .putExtra(SearchManager.QUERY, query);
        }
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Runs the main looper until the condition holds; false after ten seconds without it. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
