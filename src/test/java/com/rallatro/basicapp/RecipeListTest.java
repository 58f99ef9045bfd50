package com.rallatro.basicapp;

import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.rallatro.backend.RecipeBackend;
import com.rallatro.host.AppHost;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecipeListTest {

    private static RecipeBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = RecipeBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void launchShowsFirstDinnerPage() throws Exception {
        AppHost.analyticsQueue();
        AppCompatActivity activity = (AppCompatActivity) AppHost.launch(null).get();
        ListView list = activity.findViewById(R.id.recipe_list_view);
        assertTrue(AppHost.waitFor(() -> list.getCount() > 0));
        assertEquals("Recipe Book - Dinner", activity.getSupportActionBar().getTitle());
        assertEquals(10, list.getCount());
        Recipe first = (Recipe) list.getItemAtPosition(0);
        assertEquals("Spaghetti Carbonara", first.rTitle);
        assertEquals("http://127.0.0.1:18080/images/r01.png", first.imgUrl);
    }
}
