/*
 * Parses a Gson JsonObject with short keys into public ConfigParam fields for app status, update
 * alerts and banner ads. The constructor reads the optional status object, then its suspended,
 * compulsory and optional sub-objects (each with title and text), and then the top-level ad
 * object. Missing or JSON-null values fall back to false, 0 or "". It also copies the banner
 * setting into the static SHOW_AD flag.
 */
package com.rallatro.basicapp;

import com.google.gson.JsonObject;

public class Config {

    /**
     * Short JSON key names; each is a literal the server's payload has to match exactly.
     */
    private final String kAd = "ad";
    private final String kAndroid = "a";
    private final String kApps = "ap";
    private final String kCases = "c";
    private final String kChange = "ch";
    private final String kCompulsory = "co";
    private final String kDownload = "do";
    private final String kDuration = "du";
    private final String kExtBanner = "eb";
    private final String kExtInterstitial = "ei";
    private final String kFreq = "f";
    private final String kMinVer = "mi";
    private final String kCurrVer = "pv";
    private final String kMoved = "im";
    private final String kMovedUri = "mo";
    private final String kName = "na";
    private final String kNotification = "n";
    private final String kOpenings = "o";
    private final String kOptional = "op";
    private final String kOrder = "or";
    private final String kPath = "pa";
    private final String kPer = "pe";
    private final String kPopUp = "p";
    private final String kRate = "r";
    private final String kRepeat = "re";
    private final String kShare = "s";
    private final String kShow = "sh";
    private final String kStatus = "st";
    private final String kSuspended = "su";
    private final String kText = "t";
    private final String kTime = "ti";
    private final String kTitle = "tt";
    private final String kValue = "v";

    /**
     * Each field keeps its freshly built ConfigParam when the matching JSON is missing, so callers
     * should not assume the value came from the server.
     */
    public ConfigParam appMoved = new ConfigParam();
    public ConfigParam appMinVer = new ConfigParam();
    public ConfigParam appCurrVer = new ConfigParam();
    public ConfigParam movedUri = new ConfigParam();
    public ConfigParam movedAlertTitle = new ConfigParam();
    public ConfigParam movedAlertMessage = new ConfigParam();

    public ConfigParam compulsoryUpdateAlertTitle = new ConfigParam();
    public ConfigParam compulsoryUpdateAlertMessage = new ConfigParam();
    public ConfigParam optionalUpdateAlertTitle = new ConfigParam();
    public ConfigParam optionalUpdateAlertMessage = new ConfigParam();

    // Ads
    public ConfigParam showBannerAd = new ConfigParam();
    /**
     * Static and shared by every Config; it changes only when a parsed payload contains an
     * ext-banner object, so otherwise it keeps its last value.
     */
    static public boolean SHOW_AD = false;


    /**
     * A key whose value is not a JSON object, for example a string under "st", makes
     * getAsJsonObject throw instead of falling back to a default.
     */
    public Config(JsonObject configJsonObj){

        JsonObject statusJsonObj = null;
        JsonObject suspendedJsonObj = null;
        JsonObject compulsoryJsonObj = null;
        JsonObject optionalJsonObj = null;
        JsonObject adJsonObj = null;
        JsonObject exBannerJsonObj = null;

        if (configJsonObj.has(kStatus) && !configJsonObj.get(kStatus).isJsonNull())
            statusJsonObj = configJsonObj.get(kStatus).getAsJsonObject();

        // The ad block is read inside this branch, so a payload without a status object leaves all
        // ad settings untouched.
        if (statusJsonObj != null) {
            // Status

            // Is Move
            appMoved.boolValue = statusJsonObj.has(kMoved) && !statusJsonObj.get(kMoved).isJsonNull() ? statusJsonObj.get(kMoved).getAsBoolean(): false;

            // Versions are read as longs, and a missing value gives 0.
            appMinVer.longValue = statusJsonObj.has(kMinVer) && !statusJsonObj.get(kMinVer).isJsonNull() ? statusJsonObj.get(kMinVer).getAsLong(): 0;
            appCurrVer.longValue = statusJsonObj.has(kCurrVer) && !statusJsonObj.get(kCurrVer).isJsonNull() ? statusJsonObj.get(kCurrVer).getAsLong(): 0;
            movedUri.stringValue = statusJsonObj.has(kMovedUri) && !statusJsonObj.get(kMovedUri).isJsonNull() ? statusJsonObj.get(kMovedUri).getAsString(): "";

            //Suspended
            if (statusJsonObj.has(kSuspended) && !statusJsonObj.get(kSuspended).isJsonNull())
                suspendedJsonObj = statusJsonObj.get(kSuspended).getAsJsonObject();

            // The suspended object supplies the moved-alert title and text; without it both fields
            // keep their defaults.
            if (suspendedJsonObj != null) {
                movedAlertTitle.stringValue = suspendedJsonObj.has(kTitle) && !suspendedJsonObj.get(kTitle).isJsonNull() ? suspendedJsonObj.get(kTitle).getAsString() : "";
                movedAlertMessage.stringValue = suspendedJsonObj.has(kText) && !suspendedJsonObj.get(kText).isJsonNull() ? suspendedJsonObj.get(kText).getAsString() : "";
            }

            //Compulsory
            if (statusJsonObj.has(kCompulsory) && !statusJsonObj.get(kCompulsory).isJsonNull())
                compulsoryJsonObj = statusJsonObj.get(kCompulsory).getAsJsonObject();
            if (compulsoryJsonObj != null) {
                compulsoryUpdateAlertTitle.stringValue = compulsoryJsonObj.has(kTitle) && !compulsoryJsonObj.get(kTitle).isJsonNull() ? compulsoryJsonObj.get(kTitle).getAsString() : "";
                compulsoryUpdateAlertMessage.stringValue = compulsoryJsonObj.has(kText) && !compulsoryJsonObj.get(kText).isJsonNull() ? compulsoryJsonObj.get(kText).getAsString(): "";

            }

            //Optional
            if (statusJsonObj.has(kOptional) && !statusJsonObj.get(kOptional).isJsonNull())
                optionalJsonObj = statusJsonObj.get(kOptional).getAsJsonObject();
            if (optionalJsonObj != null) {
                optionalUpdateAlertTitle.stringValue = optionalJsonObj.has(kTitle) && !optionalJsonObj.get(kTitle).isJsonNull() ? optionalJsonObj.get(kTitle).getAsString() : "";
                optionalUpdateAlertMessage.stringValue = optionalJsonObj.has(kText) && !optionalJsonObj.get(kText).isJsonNull() ? optionalJsonObj.get(kText).getAsString() : "";

            }

            // Ads

            if (configJsonObj.has(kAd) && !configJsonObj.get(kAd).isJsonNull()) {
                adJsonObj = configJsonObj.get(kAd).getAsJsonObject();
            }

            // Ad settings come from the top-level "ad" key, not from inside status, even though
            // they are read only when status exists.
            if (adJsonObj != null) {
                if (adJsonObj.has(kExtBanner) && !adJsonObj.get(kExtBanner).isJsonNull()) {
                    exBannerJsonObj = adJsonObj.get(kExtBanner).getAsJsonObject();
                }
                if (exBannerJsonObj != null) {
                    showBannerAd.boolValue = exBannerJsonObj.has(kShow) && !exBannerJsonObj.get(kShow).isJsonNull() ? exBannerJsonObj.get(kShow).getAsBoolean() : false;
                    // Example: {"st":{},"ad":{"eb":{"sh":true}}} sets both showBannerAd and
                    // SHOW_AD to true.
                    SHOW_AD = showBannerAd.boolValue;
                }
            }

        }

    }

}
