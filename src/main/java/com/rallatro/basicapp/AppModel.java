package com.rallatro.basicapp;

import com.google.gson.JsonObject;

/**
 * One entry of the promoted-apps feed. appTags is the comma-separated tag list, or null when the
 * entry has none.
 */
public class AppModel {

    private final static String kName = "name";
    private final static String kUri = "uri";
    private final static String kTags = "tags";

    public String appName = null;
    public String appUri = null;
    public String appTags = null;
    /**
     * Set once the app is found on the device, so a click launches it instead of its store page.
     */
    public boolean installed = false;

    public AppModel(JsonObject object) {
        this.appName = object.has(kName) && !object.get(kName).isJsonNull() ? object.get(kName).getAsString() : null;
        this.appUri = object.has(kUri) && !object.get(kUri).isJsonNull() ? object.get(kUri).getAsString() : null;
        this.appTags = object.has(kTags) && !object.get(kTags).isJsonNull() ? object.get(kTags).getAsString() : null;
    }
}
