// Stand-in for the app SDK's environment, which can't be had here: it holds the app log client
// that the app registers, and nothing else.
package com.pandora.common.env;

import org.json.JSONObject;

public class Env {
    /** Implemented by the app: receives log events and knows the device id. */
    public interface AppLogClient {
        void onUpload(String eventName, JSONObject event);

        String getDeviceID();
    }

    private static volatile AppLogClient sAppLogClient;

    public static void setAppLogClient(AppLogClient client) {
        sAppLogClient = client;
    }

    /** The registered client, null until the app registers one. */
    public static AppLogClient getAppLogClient() {
        return sAppLogClient;
    }
}
