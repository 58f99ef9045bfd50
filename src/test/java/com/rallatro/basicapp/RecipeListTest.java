/*
 * Checks how MainActivity loads, pages and searches recipes from the test backend: the first
 * Dinner page, paging on scroll until a short page, new searches from the drawer categories, the
 * country filter saved in SessionManager, cleaned search queries, and the empty and failed results
 * with pull-to-retry. Each test launches through the base class, either plain or with a search
 * query, and waits through recipeList for the list to hold a given count before reading items as
 * Recipe objects. A test that stops the backend restarts it in a finally block so the tests after
 * it still have one.
 */
package com.rallatro.basicapp;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallatro.backend.RecipeBackend;
import com.rallatro.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeListTest extends AppCase {

    /**
     * Adapter items are Recipe objects; a cast failure here means the list holds something else.
     */
    private static String title(ListView list, int position) {
        return ((Recipe) list.getItemAtPosition(position)).rTitle;
    }

    @Test
    public void launchShowsFirstDinnerPage() throws Exception {
        MainActivity activity = launch(null);
        ListView list = recipeList(activity, 10);
        assertEquals("Recipe Book - Dinner", activity.getSupportActionBar().getTitle());
        assertEquals("Spaghetti Carbonara", title(list, 0));
        // The image URL is the backend's image base joined with the recipe id and its image type.
        assertEquals("http://127.0.0.1:18080/images/r01.png", ((Recipe) list.getItemAtPosition(0)).imgUrl);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAShortOne() throws Exception {
        MainActivity activity = launch(null);
        ListView list = recipeList(activity, 10);
        // ListView offers no getter for its scroll listener, so the private field is read by
        // reflection and called as a real scroll would.
        AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible 5 plus 5 visible equals the total of 10, so the end is reached; going idle
        // then asks for the next page, which brings 3 more for 13.
        listener.onScroll(list, 5, 5, 10);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(AppHost.waitFor(() -> list.getCount() == 13));
        assertEquals("Sweet and Sour Pork", title(list, 10));

        // 8 + 5 = 13 reaches the end again, but the last page was short (3 items), so no further
        // load starts and the refresh spinner stays off.
        listener.onScroll(list, 8, 5, 13);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.upper_refresh_lyt)).isRefreshing());
    }

    @Test
    public void drawerCategoryStartsANewSearch() throws Exception {
        MainActivity activity = launch(null);
        recipeList(activity, 10);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        ListView nav = activity.findViewById(R.id.navList);
        assertEquals("Breakfast", nav.getItemAtPosition(1));
        nav.performItemClick(null, 5, 5);
        // Two category clicks in a row: the second search replaces the first, so the list ends
        // with the three Breakfast recipes.
        nav.performItemClick(null, 1, 1);
        ListView list = recipeList(activity, 3);
        assertEquals("Pancakes", title(list, 0));
        // Robolectric draws no frames: step the drawer's closing animation as drawing would.
        for (int frame = 0; frame < 50 && drawer.isDrawerOpen(Gravity.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Recipes Book - Breakfast", activity.getSupportActionBar().getTitle());
        assertEquals(3, list.getCount());
    }

    @Test
    public void countryFilterIsSavedAndAppendedToTheKeyword() throws Exception {
        MainActivity activity = launch(null);
        recipeList(activity, 10);
        clickMenuItem(activity, R.id.action_filter);
        ListView countries = latestDialog().findViewById(R.id.filter_listview);
        // No filter is saved at first, so position 0 is checked.
        assertEquals(0, countries.getCheckedItemPosition());
        countries.performItemClick(null, 5, 5);
        assertEquals("Italian", new SessionManager(activity).getFilter());
        ListView list = recipeList(activity, 2);
        assertEquals("Lasagne", title(list, 1));
        // A saved filter swaps the menu icon to its selected drawable.
        assertEquals(R.drawable.filter_selected, shadowOf(menuItem(activity, R.id.action_filter).getIcon()).getCreatedFromResId());

        clickMenuItem(activity, R.id.action_filter);
        countries = latestDialog().findViewById(R.id.filter_listview);
        assertEquals(5, countries.getCheckedItemPosition());
        // Picking the already checked country closes the dialog and keeps the current two results.
        countries.performItemClick(null, 5, 5);
        assertFalse(latestDialog().isShowing());
        assertEquals(2, list.getCount());

        // A new launch reads the saved filter from SessionManager and again gets two results.
        recipeList(launch(null), 2);
    }

    @Test
    public void searchIntentCleansTheQuery() throws Exception {
        MainActivity activity = launch("Chicken Curry Recipes");
        ListView list = recipeList(activity, 2);
        assertEquals("Search Results", activity.getSupportActionBar().getTitle());
        assertEquals("Chicken Curry Wrap", title(list, 1));
        // A search screen sets no adapter on the drawer list, and the home button finishes it.
        assertNull(((ListView) activity.findViewById(R.id.navList)).getAdapter());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // Queries ending in "Recipes" or "recipe" still find the matching dishes once cleaned.
        assertEquals("Caprese Sandwich", title(recipeList(launch("Sandwich recipe"), 1), 0));
    }

    @Test
    public void blankSearchStartsNoSearchButIsTracked() throws Exception {
        goOffline();
        MainActivity activity = launch("   ");
        // A blank query starts no search and shows no "no recipe" text, yet the raw spaces are
        // still tracked.
        recipeList(activity, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.no_item_text).getVisibility());
        assertTrue(pendingEvents().contains("Searched for:    "));
    }

    @Test
    public void emptyResultAndFailedLoadWithRetry() throws Exception {
        MainActivity activity = launch("Pizza");
        TextView noItem = activity.findViewById(R.id.no_item_text);
        // "Pizza" matches nothing, so the message view is shown in place of the list.
        assertTrue(AppHost.waitFor(() -> noItem.getVisibility() == View.VISIBLE));
        assertEquals("No recipe available", noItem.getText().toString());

        backend.stop();
        TextView retry;
        try {
            activity = launch(null);
            retry = activity.findViewById(R.id.no_item_text);
            assertTrue(AppHost.waitFor(() -> retry.getVisibility() == View.VISIBLE));
        } finally {
            // Restarting in finally keeps a backend running for later tests even if the wait above
            // fails.
            backend = RecipeBackend.start();
        }
        assertEquals("Scroll down to retry", retry.getText().toString());
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
        SwipeRefreshLayout refresh = activity.findViewById(R.id.upper_refresh_lyt);
        assertTrue(refresh.isEnabled());
        // The refresh listener is private, so reflection calls it as a pull-down would; after a
        // successful load the pull-down is switched off.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        recipeList(activity, 10);
        assertFalse(refresh.isEnabled());
    }
}
