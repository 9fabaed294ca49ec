/*
 * Helpers for the uploader: turning string-keyed maps into JSON, either as an object or as its
 * text, packing a dotted version string into one integer, and keeping a settings context.
 * mapToString and mapToJSON run the same loop and differ only in what they return.
 */
package com.ss.ttuploader;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class TTUploadUtil {
    public static final String DEFAULT_VOD_TOP_HOST = "vod.bytedanceapi.com";
    public static final String DEFAULT_VOD_TOP_HOST_US_EAST = "vod.us-east-1.bytedanceapi.com";
    public static final String DEFAULT_VOD_TOP_HOST_AP_SINGAPORE = "vod.ap-singapore-1.bytedanceapi.com";
    /**
     * Returns null for a null map and also when any put fails, for example on a non-finite double
     * value, so a caller cannot tell the two cases apart.
     */
    public static String mapToString(Map<String, Object> map) {
        if(map == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            for (String key : map.keySet()) {
                Object value = map.get(key);
                // Entries with an empty key are dropped. A null key would throw in length(); the
                // catch below turns that into a null result.
                if(key.length() == 0) {
                    continue;
                }
                json.put(key, value);
            }

            return json.toString();
        } catch (Exception e){

        }

        return null;
    }

    public static JSONObject mapToJSON(Map<String, Object> map) {
        if(map == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            for (String key : map.keySet()) {
                Object value = map.get(key);
                if(key.length() == 0) {
                    continue;
                }
                json.put(key, value);
            }
            return json;
        }catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static Context mSettingContext;
    public static void setSettingConfig(Context context, Map<String, Object> config) {
        mSettingContext = context;
    }

    /**
     * Packs each part after the first into two decimal digits: "1.2.3" gives 1, then 1*100+2 =
     * 102, then 102*100+3 = 10203. A part that is not a number throws NumberFormatException out of
     * this method.
     */
    public static int versionStringToInt(String version) {
        if(version == null || version.isEmpty()) {
            return 0;
        }

        String[] versionArray = version.split("\\.");
        // split drops trailing empty strings, so an input made only of dots, such as "...", yields
        // an empty array and the result 0.
        if(versionArray.length <= 0) {
            return 0;
        }
        int versionCode = 0;

        for(int i = 0; i < versionArray.length; i++) {
            int result = 0;

            if(i == 0) {
                 versionCode = Integer.parseInt(versionArray[i]);
            } else {
                result = Integer.parseInt(versionArray[i]);
                versionCode = versionCode * 100 +result;
            }
        }

        return  versionCode;
    }
}
