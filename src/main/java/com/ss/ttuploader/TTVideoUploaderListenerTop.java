package com.ss.ttuploader;

/**
 * Implemented by the app. onNotify runs on the uploader's Handler thread, onLog on the native thread.
 */
public interface TTVideoUploaderListenerTop {
    void onNotify(int what, long parameter, TTVideoInfoTop info);

    void onLog(int what, int code, String log);
}
