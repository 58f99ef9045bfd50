/*
 * Tests Recipe's JSON parsing on the plain JVM, without Android or the backend. The image URL is
 * base + id + "." + imgTyp, so a JSON null type ends up as the text "null". addDetails pairs
 * ingredient names with quantities by index, leaving a name alone when its quantity is missing,
 * and a null tag gives an empty tag list.
 */
package com.rallatro.basicapp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class RecipeTest {

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void imageUrlJoinsBaseIdAndType() {
        assertEquals("img/a1.jpg", new Recipe(json("{\"_id\":\"a1\",\"imgTyp\":\"jpg\"}"), "img/").imgUrl);
        assertEquals("img/a1.null", new Recipe(json("{\"_id\":\"a1\",\"imgTyp\":null}"), "img/").imgUrl);
    }

    @Test
    public void addDetailsPairsNamesWithQuantitiesByIndex() {
        Recipe recipe = new Recipe(json("{\"_id\":\"a1\"}"), "");
        // Two names but one quantity: "Flour" takes "200g" and "Salt" has none, so it stays
        // "Salt".
        recipe.addDetails(json("{\"ingNam\":[\"Flour\",\"Salt\"],\"ingQty\":[\"200g\"],\"steps\":[\"Mix\"],\"tag\":null}"));
        assertEquals(Arrays.asList("Flour - 200g", "Salt"), recipe.ingredients);
        assertEquals(Arrays.asList("Mix"), recipe.steps);
        assertEquals(0, recipe.tags.size());
    }
}
