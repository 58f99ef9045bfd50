/*
 * Models a recipe that is filled in two steps from Gson objects. The constructor reads the id and
 * title and builds the image URL from a base, the id and the image type. addDetails then appends
 * ingredients, which merge names with quantities by index, plus steps and tags. Missing or
 * JSON-null keys become null fields or empty arrays.
 */
package com.rallatro.basicapp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * A core data item. It contains an arraylist of ingredients and steps
 */
public class Recipe {

    /**
     * JSON keys read by the constructor and by addDetails.
     */
    private final static String kId = "_id";
    private final static String kTitle = "title";
    private final static String kImgType = "imgTyp";
    private final static String kIngNam = "ingNam";
    private final static String kIngQty = "ingQty";
    private final static String kSteps = "steps";
    private final static String kTag = "tag";

    public String _id = null;
    public String rTitle= null;
    public String imgUrl= null;
    public ArrayList<String> ingredients = new ArrayList<String>();
    public ArrayList<String> steps = new ArrayList<String>();
    public ArrayList<String> tags = new ArrayList<String>();

    /**
     * For example, base "b/", id "42" and image type "png" give the imgUrl "b/42.png". If the id
     * or type is missing, the text "null" ends up in the URL through string concatenation.
     */
    public Recipe(JsonObject object, String base)
    {
        // A missing key or a JSON null gives null. A value that is present but not a primitive
        // makes getAsString throw.
        this._id = object.has(kId) && !object.get(kId).isJsonNull() ? object.get(kId).getAsString(): null;
        this.rTitle = object.has(kTitle) && !object.get(kTitle).isJsonNull() ? object.get(kTitle).getAsString(): null;
        String imgType = object.has(kImgType) && !object.get(kImgType).isJsonNull() ? object.get(kImgType).getAsString(): null;
        this.imgUrl = base + _id + "." + imgType;
    }

    /**
     * Appends to the lists rather than replacing them, so calling it twice duplicates the entries.
     */
    public void addDetails(JsonObject object)
    {
        JsonArray array;

        array = object.has(kIngNam) && !object.get(kIngNam).isJsonNull() ? object.get(kIngNam).getAsJsonArray() : new JsonArray();
        for (JsonElement element : array)
        {
            ingredients.add(element.getAsString());
        }

        array = object.has(kIngQty) && !object.get(kIngQty).isJsonNull() ? object.get(kIngQty).getAsJsonArray() : new JsonArray();
        // Quantities are matched to names by index. For example, names [Flour, Egg] and quantities
        // ["200g"] give ["Flour - 200g", "Egg"]. More quantities than names make ingredients.get
        // throw IndexOutOfBoundsException.
        for (int i=0; i < array.size(); i++)
        {
            String quantity = array.get(i).getAsString();
            String name = ingredients.get(i);
            ingredients.set(i, name + " - " + quantity);
        }

        array = object.has(kSteps) && !object.get(kSteps).isJsonNull() ? object.get(kSteps).getAsJsonArray() : new JsonArray();
        for (JsonElement element : array)
        {
            steps.add(element.getAsString());
        }

        array = object.has(kTag) && !object.get(kTag).isJsonNull() ? object.get(kTag).getAsJsonArray() : new JsonArray();
        for (JsonElement element : array)
        {
            tags.add(element.getAsString());
        }
    }
}
