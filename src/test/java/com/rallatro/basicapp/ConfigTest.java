/*
 * Builds Config from JSON strings and checks which values it takes. Without "st" nothing is read,
 * not even the banner flag. With "st", ad.eb.sh sets both showBannerAd and the static SHOW_AD, and
 * a JSON null leaves a field at its ConfigParam default while its siblings are still read. This is
 * plain JUnit with no Android runner.
 */
package com.rallatro.basicapp;

import com.google.gson.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigTest {

    private static Config config(String json) {
        return new Config(JsonParser.parseString(json).getAsJsonObject());
    }

    @Test
    public void withoutStatusEveryValueKeepsItsDefault() {
        // SHOW_AD is static and other tests set it, so it is cleared first; assertFalse then shows
        // that this config did not set it.
        Config.SHOW_AD = false;
        Config config = config("{\"ad\":{\"eb\":{\"sh\":true}}}");
        assertFalse(config.showBannerAd.boolValue);
        assertFalse(Config.SHOW_AD);
        assertEquals(0, config.appMinVer.longValue);
        assertEquals("", config.movedUri.stringValue);
    }

    @Test
    public void bannerFlagSetsTheFieldAndTheSharedFlag() {
        Config.SHOW_AD = false;
        assertTrue(config("{\"st\":{},\"ad\":{\"eb\":{\"sh\":true}}}").showBannerAd.boolValue);
        assertTrue(Config.SHOW_AD);
        config("{\"st\":{},\"ad\":{\"eb\":{\"sh\":false}}}");
        assertFalse(Config.SHOW_AD);
        // A config with no ad section leaves SHOW_AD false.
        config("{\"st\":{}}");
        assertFalse(Config.SHOW_AD);
    }

    @Test
    public void nullFieldsKeepTheirDefaults() {
        // Only pv, su.t and op.tt carry values, and exactly those three fields change: appCurrVer
        // becomes 7, movedAlertMessage "Gone" and optionalUpdateAlertTitle "New". Every null,
        // including the whole ad section, leaves its field at the default.
        Config config = config("{\"st\":{\"im\":null,\"mi\":null,\"pv\":7,\"mo\":null,\"su\":{\"tt\":null,\"t\":\"Gone\"},"
                + "\"co\":null,\"op\":{\"tt\":\"New\",\"t\":null}},\"ad\":null}");
        assertFalse(config.appMoved.boolValue);
        assertEquals(0, config.appMinVer.longValue);
        assertEquals(7, config.appCurrVer.longValue);
        assertEquals("", config.movedUri.stringValue);
        assertEquals("", config.movedAlertTitle.stringValue);
        assertEquals("Gone", config.movedAlertMessage.stringValue);
        assertEquals("", config.compulsoryUpdateAlertTitle.stringValue);
        assertEquals("New", config.optionalUpdateAlertTitle.stringValue);
        assertEquals("", config.optionalUpdateAlertMessage.stringValue);
        assertFalse(config.showBannerAd.boolValue);
    }
}
