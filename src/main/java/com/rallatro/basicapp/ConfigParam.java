package com.rallatro.basicapp;

/**
 * One value of the remote config. Each field keeps its default (false, 0 or "") until Config
 * fills it.
 */
public class ConfigParam {
    public boolean boolValue = false;
    public long longValue = 0;
    public String stringValue = "";
}
