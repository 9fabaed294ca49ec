package com.ss.ttuploader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps the log events of finished, failed and stopped uploads. A null event is ignored.
 */
public class UploadEventManager {
    public static final UploadEventManager instance = new UploadEventManager();

    private final List<JSONObject> mEvents = new ArrayList<>();

    public synchronized void addEvent(JSONObject event) {
        if (event != null) {
            mEvents.add(event);
        }
    }
}
