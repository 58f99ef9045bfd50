/*
 * Drives the detail screen. Tapping the second list row starts DetailActivity, which receives its
 * recipe through IntentHelper. The screen shows the title, then formatted ingredients and steps,
 * and changes the action bar's title and background as the scroll passes the thumbnail. An unknown
 * recipe id keeps the screen open with a toast, and pressing back is tracked.
 */
package com.rallatro.basicapp;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallatro.host.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppCase {

    @Test
    public void tappingARowShowsTheRecipe() throws Exception {
        MainActivity main = launch(null);
        ListView list = recipeList(main, 10);
        // Child 1 is the second row, whose recipe in the backend's data is "Chicken Curry".
        list.getChildAt(1).performClick();
        // Robolectric records the started intent instead of launching it, and the activity is then
        // built from that intent. The intent names only the component, because the recipe travels
        // through IntentHelper.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("Chicken Curry", ((TextView) detail.findViewById(R.id.title_text_view)).getText().toString());
        TextView ingredients = detail.findViewById(R.id.ingredient_text_view);
        // The title comes straight from the handed Recipe, but the ingredients arrive only after
        // the detail fetch, hence the wait.
        assertTrue(AppHost.waitFor(() -> ingredients.getText().length() > 0));
        // Expected format: a heading, then each "name - quantity" line, all separated by blank
        // lines. trim drops surrounding whitespace.
        assertEquals("INGREDIENTS\n\nChicken - 500 g\n\nOnion - 2\n\nCurry paste - 3 tbsp\n\nCoconut milk - 400 ml",
                ingredients.getText().toString().trim());
        assertEquals("STEPS\n\n1. Brown the chicken.\n\n2. Soften the onion with the paste.\n\n"
                        + "3. Simmer in coconut milk for 20 minutes.",
                ((TextView) detail.findViewById(R.id.steps_text_view)).getText().toString().trim());

        ObservableScrollView scroll = detail.findViewById(R.id.scroll_view);
        View image = detail.findViewById(R.id.thumb_img_view);
        // One pixel past the image's bottom gives the bar the recipe title and opaque black.
        // Scrolling back to 0 clears the title and makes the bar transparent.
        scroll.scrollTo(0, image.getBottom() + 1);
        View bar = detail.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        assertEquals("Chicken Curry", detail.getSupportActionBar().getTitle());
        // The container's background is read from its hidden mBackground field.
        assertEquals(Color.BLACK, ReflectionHelpers.<ColorDrawable>getField(bar, "mBackground").getColor());
        scroll.scrollTo(0, 0);
        assertEquals("", detail.getSupportActionBar().getTitle());
        assertEquals(Color.TRANSPARENT, ReflectionHelpers.<ColorDrawable>getField(bar, "mBackground").getColor());
    }

    @Test
    public void unknownRecipeKeepsTheScreenWithAToastAndBackIsTracked() throws Exception {
        JsonObject row = new JsonObject();
        row.addProperty("_id", "nope");
        row.addProperty("title", "Missing");
        // A Recipe built from only an _id and a title, plus an image base URL, stands in for a
        // tapped row.
        IntentHelper.addObjectForKey(new Recipe(row, "http://127.0.0.1:18080/images/"), "recipe");
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
        assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
        // The detail fetch for "nope" fails, and the screen shows this toast but does not finish.
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        // Going offline first keeps the back event in the pending batch, where pendingEvents can
        // see it; AnalyticsTest shows that an online send empties that batch.
        goOffline();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // The back event carries desc "From detail view".
        assertTrue(pendingEvents().contains("\"desc\":\"From detail view\""));
    }
}
