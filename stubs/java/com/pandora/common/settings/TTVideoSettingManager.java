// Stand-in for the settings service, which can't be had here: it hands back the settings JSON
// it was last given.
package com.pandora.common.settings;

import org.json.JSONObject;

public class TTVideoSettingManager {
    private static volatile JSONObject sSettingsJson;

    public static void setSettingsJson(JSONObject json) {
        sSettingsJson = json;
    }

    /** The last settings JSON given, null until then. */
    public static JSONObject getSettingsJson() {
        return sSettingsJson;
    }
}
