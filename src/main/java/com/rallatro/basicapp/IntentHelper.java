package com.rallatro.basicapp;

import java.util.HashMap;

/**
 * Hands objects from one screen to the next by key, for objects that do not fit in an Intent.
 */
public class IntentHelper {

    private static final HashMap<String, Object> sObjects = new HashMap<String, Object>();

    public static void addObjectForKey(Object object, String key) {
        sObjects.put(key, object);
    }

    public static Object getObjectForKey(String key) {
        return sObjects.get(key);
    }
}
