/*
 * Turns the app's GET endpoints into typed results for the UI. Each static method first checks
 * connectivity: when offline, it calls its listener at once with code -1009, before returning.
 * Otherwise it formats a URL from a string resource and starts a GET on a new ConnectionManager.
 * Its anonymous connection listener turns the JSON reply into Config, AppModel or Recipe objects,
 * or passes the object through unchanged, and calls the caller's listener once, with either the
 * result or the error.
 */
package com.rallatro.basicapp;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataManager {

	/**
	 * Keys read from the recipe list reply; kEntries is public and names the app list array.
	 */
	private static final String kBlobUri = "blobUrl";

	private static final String kRecipes = "recipes";
	
	public static final String kEntries = "entries";

	public interface OnCheckStatusCompleteListener {
		public void OnCheckStatusComplete(final Config config,
				ServiceException error);
	}

	public interface OnAppsFetchCompleteListener {
		public void OnAppsFetchComplete(ArrayList<AppModel> apps,
				ServiceException error);
	}

	public interface OnRecipesFetchCompleteListener {
		public void OnRecipesFetchComplete(ArrayList<Recipe> recipes,
				ServiceException error);
	}
	
	public interface OnRecipeDetailFetchCompleteListener {
		public void OnRecipeDetailFetchComplete(
				JsonObject details, ServiceException error);
	}

	/**
	 * The package name loses its dots and hyphens before it is formatted into the status URI, so a
	 * name like com.example.my-app becomes comexamplemyapp.
	 */
	public static void checkStatus(Context context,
			final OnCheckStatusCompleteListener listener) {
		if (!Utilities.checkInternetConnection(context)) { // no internet connection
			ServiceException error = new ServiceException("No internet connection", -1009);
			listener.OnCheckStatusComplete(null, error);
		}else{
			ConnectionManager connManager = new ConnectionManager(context);
			String packageName = context.getPackageName().replaceAll("[.-]", "");
			connManager.createGetConnection(null,
					String.format(context.getResources().getString(R.string.app_status_uri),
							packageName), new ConnectionManager.onConnectionCompleteListener() {
						@Override
						public void onConnectionComplete(JsonElement response,
								ServiceException error) {
							// A reply with neither an error nor a body, such as a 204, reaches the
							// caller as (null, null).
							if (error == null && response != null) {
								JsonObject result = response
										.getAsJsonObject();
								Config config = new Config(result);
								listener.OnCheckStatusComplete(config, null);
								return;
							}
							listener.OnCheckStatusComplete(null, error);
							return;
						}
					});
		}
	}

	public static void fetchApps(final Context context,
			final OnAppsFetchCompleteListener listener) {
		if (!Utilities.checkInternetConnection(context)) { // no internet connection
			ServiceException error = new ServiceException("No internet connection", -1009);
			listener.OnAppsFetchComplete(null, error);
		}else{
			ConnectionManager connManager = new ConnectionManager(context);
			connManager.createGetConnection(null,
					context.getResources().getString(R.string.apps_uri), new ConnectionManager.onConnectionCompleteListener() {
						@Override
						public void onConnectionComplete(JsonElement response,
								ServiceException error) {
							if (error == null && response != null) {
								ArrayList<AppModel> apps = new ArrayList<AppModel>();
								JsonObject result = response
										.getAsJsonObject();
								JsonArray jArray = null;
								// A missing or JSON-null entries field counts as an empty list, so
								// the caller gets an empty list and not an error.
								if(result.has(kEntries) && !result.get(kEntries).isJsonNull()){
									jArray = result.get(kEntries)
											.getAsJsonArray();
								}else
									jArray = new JsonArray();
								
								for (JsonElement el : jArray) {
									JsonObject jobj = el.getAsJsonObject();
									AppModel app = new AppModel(jobj);
									
									// Apps without tags are always kept. A tagged app is kept only
									// when one of its comma-separated tags equals the app_tag
									// resource exactly; for example, "food , demo" splits into
									// [food, demo] and matches "demo".
									if (app.appTags != null) {
										
										List<String> list = Arrays.asList(app.appTags
												.split("\\s*,\\s*"));
										if (list.indexOf(context.getResources()
												.getString(R.string.app_tag)) != -1)
											apps.add(app);
									} else {
										apps.add(app);
									}
								}
								listener.OnAppsFetchComplete(apps, null);
								return;
							}
							listener.OnAppsFetchComplete(null, error);
							return;
						}

					});
		}
	}

	public static void fetchRecipes(final Context context,
			String searchString, int perPage, int skips,
			final OnRecipesFetchCompleteListener listener) {
		if (!Utilities.checkInternetConnection(context)) { // no internet connection
			ServiceException error = new ServiceException("No internet connection", -1009);
			listener.OnRecipesFetchComplete(null, error);
		}else{
			ConnectionManager connManager = new ConnectionManager(context);
			// The recipe_uri format takes the search text, the page size and the skip count, in
			// that order.
			connManager.createGetConnection(null,
					String.format(context.getResources().getString(R.string.recipe_uri),
							searchString, perPage, skips), new ConnectionManager.onConnectionCompleteListener() {
						@Override
						public void onConnectionComplete(JsonElement response,
								ServiceException error) {
							if (error == null && response != null) {
								ArrayList<Recipe> recipes = new ArrayList<Recipe>();
								JsonObject obj = response.getAsJsonObject();
								String blobUri = null;
								// One blob base URL from the reply is passed to every Recipe, and
								// it is null when the field is absent or JSON null.
								if(obj.has(kBlobUri) && !obj.get(kBlobUri).isJsonNull())
									blobUri = obj.get(kBlobUri).getAsString();
								
								JsonArray jArray = null;
								if(obj.has(kRecipes) && !obj.get(kRecipes).isJsonNull())
									jArray = obj.get(kRecipes).getAsJsonArray();
								else
									jArray = new JsonArray();
								for (JsonElement el : jArray) {
									JsonObject jobj = el.getAsJsonObject();
									Recipe recipe = new Recipe(jobj,blobUri);
									recipes.add(recipe);
								}
								
								listener.OnRecipesFetchComplete(recipes, null);
								return;
							}
							listener.OnRecipesFetchComplete(null, error);
							return;
						}
					});
		}
	}
	
	/**
	 * The reply object is passed on unparsed; DetailActivity hands it to Recipe.addDetails.
	 */
	public static void fetchRecipeDetails(final Context context,
			String _id, final OnRecipeDetailFetchCompleteListener listener) {
		if (!Utilities.checkInternetConnection(context)) { // no internet connection
			ServiceException error = new ServiceException("No internet connection", -1009);
			listener.OnRecipeDetailFetchComplete(null, error);
		}else{
			ConnectionManager connManager = new ConnectionManager(context);
			connManager.createGetConnection(null,
					String.format(context.getResources().getString(R.string.recipe_details_uri),
							_id), new ConnectionManager.onConnectionCompleteListener() {
						@Override
						public void onConnectionComplete(JsonElement response,
								ServiceException error) {
							if (error == null && response != null) {
								JsonObject jObj = response.getAsJsonObject();
								listener.OnRecipeDetailFetchComplete(jObj, null);
								return;
							}
							listener.OnRecipeDetailFetchComplete(null, error);
							return;
						}
					});
		}
		
	}

}
