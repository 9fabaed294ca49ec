// Stand-in for the app-log SDK, which can't be had here: TTLogUploadTob finds this class by
// reflection and calls getDid.
package com.bytedance.applog;

import java.util.UUID;

public class AppLog {
    private static final String sDid = UUID.randomUUID().toString();

    /** The device id, made once per process. */
    public static String getDid() {
        return sDid;
    }
}
