/*
 * Binds each Recipe to a row_recipe view. It reuses convertView when the list offers one, and the
 * row's image is loaded through the ImageLoader singleton that App initialises. The recipe reaches
 * the detail screen through IntentHelper's static map rather than as an Intent extra.
 */
package com.rallatro.basicapp;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The recipe list's rows: image and title. Tapping a row hands its recipe to DetailActivity under
 * "recipe" and opens it.
 */
public class RecipeAdapter extends ArrayAdapter<Recipe> {

    public RecipeAdapter(Context context, ArrayList<Recipe> recipes) {
        super(context, R.layout.row_recipe, recipes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing false with parent lets the row take its layout params from the list without
            // being attached to it; the ListView attaches the row itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_recipe, parent, false);
        }
        final Recipe recipe = getItem(position);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.recipe_img);
        TextView titleView = (TextView) convertView.findViewById(R.id.recipe_title);
        titleView.setText(recipe.rTitle);
        ImageLoader.getInstance().displayImage(recipe.imgUrl, imageView);
        // The listener is set again on every bind, so a recycled row opens the recipe it shows
        // now, not the one it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap overwrites the "recipe" key, and DetailActivity reads whichever recipe
                // was stored last.
                IntentHelper.addObjectForKey(recipe, "recipe");
                getContext().startActivity(new Intent(getContext(), DetailActivity.class));
            }
        });
        return convertView;
    }
}
