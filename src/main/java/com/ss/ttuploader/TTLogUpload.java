/*
 * Contract for receiving named JSON log events, plus pause and resume calls.
 */
package com.ss.ttuploader;

import org.json.JSONObject;

public interface TTLogUpload {
    void onUploadLog(String event_name, JSONObject result);

    void onPause();

    void onResume();
}
