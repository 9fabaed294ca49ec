// Stand-in for the settings service's listener type, which can't be had here.
package com.pandora.common.settings;

import org.json.JSONObject;

public interface ISettingsListener {
    void onUpdated(JSONObject data);
}
