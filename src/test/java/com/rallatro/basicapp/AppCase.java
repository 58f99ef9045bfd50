/*
 * Base for Robolectric tests that drive the whole app. Before each test it starts a RecipeBackend
 * and resets the static ad flags; after each test it stops the backend. Helpers launch
 * MainActivity through AppHost, wait for list rows, cut the network through the shadow
 * ConnectivityManager, read the tracker's pending batch, and reach action bar menu items by
 * reflection.
 */
package com.rallatro.basicapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.rallatro.backend.RecipeBackend;
import com.rallatro.host.AppHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on the app as Android starts it, with the backend stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected RecipeBackend backend;

    @Before
    public void start() throws Exception {
        backend = RecipeBackend.start();
        // The flag is static and survives between tests in one process. AppCrosser sets it when it
        // prompts and stays silent while it is true, so it is reset here.
        MainActivity.AD_CURRENTLY_SHOWN = false;
        // SHOW_AD is static, and ConfigTest shows that building a Config sets it; resetting it
        // keeps one test's config from turning on banners in the next.
        Config.SHOW_AD = false;
        AppHost.analyticsQueue();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static MainActivity launch(String query) throws Exception {
        // Blocks on AppHost's future until the activity exists. A null query gives a launch in
        // "normal" mode, as AnalyticsTest checks.
        return (MainActivity) AppHost.launch(query).get();
    }

    protected static ListView recipeList(MainActivity activity, int rows) throws Exception {
        ListView list = activity.findViewById(R.id.recipe_list_view);
        // Rows load asynchronously. The helper waits until the count equals rows exactly (10 in
        // DetailTest) and fails the test if waitFor gives up.
        assertTrue(AppHost.waitFor(() -> list.getCount() == rows));
        return list;
    }

    /** Lets the sends under way finish first: a successful send clears the pending batch. */
    protected static void goOffline() throws InterruptedException {
        // AsyncTask's pool is a ThreadPoolExecutor. The loop polls every 10 ms while a task runs
        // or waits in the queue, with no timeout, so a task that hangs also hangs the test.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            Thread.sleep(10);
        }
        disconnect();
    }

    protected static void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are marked disconnected and the active network is cleared, so
        // checks by type and checks of the active network all report offline.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The events waiting in the tracker's pending batch (all that were tracked while offline). */
    protected static String pendingEvents() throws Exception {
        // Re-serialising through JSONArray gives compact output, so comparing with "[]" and
        // searching for substrings such as "\"desc\":" works, and a malformed batch throws.
        return new JSONArray(new com.norbenex.SessionManager(context()).getAnalyticsPending()).toString();
    }

    /** The item of the action bar's menu, as Android built it from menu_main. */
    protected static MenuItem menuItem(Activity activity, int id) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The filter button exists only once the action bar has been inflated. Its item data leads
        // through the hidden mMenu field to the whole menu, including items not shown as buttons.
        assertTrue(AppHost.waitFor(() -> decor.findViewById(R.id.action_filter) != null));
        View filter = decor.findViewById(R.id.action_filter);
        return ReflectionHelpers.<Menu>getField(((ActionMenuItemView) filter).getItemData(), "mMenu").findItem(id);
    }

    protected static void clickMenuItem(Activity activity, int id) throws Exception {
        MenuItem item = menuItem(activity, id);
        // performItemAction goes through the menu's own dispatch, as a tap would, rather than
        // calling the activity's handler directly.
        ReflectionHelpers.<MenuBuilder>getField(item, "mMenu").performItemAction(item, 0);
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }
}
