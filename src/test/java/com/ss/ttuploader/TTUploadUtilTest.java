/*
 * Robolectric tests for the uploader parts that need no upload run: the host that setAppInfo picks
 * from a region, the device id that TTLogUploadTob reads from AppLog, forwarding of log events to
 * the Env client, and the map and version helpers in TTUploadUtil.
 */
package com.ss.ttuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bytedance.applog.AppLog;
import com.pandora.common.env.Env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs that need no native uploader: region, device id by reflection, log upload, utilities. */
@RunWith(RobolectricTestRunner.class)
public class TTUploadUtilTest {
    @Test
    public void regionPicksTheHostAndAnUnknownOneFallsBack() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> config = new HashMap<>();
        config.put("region", "AP-Singapore-1");
        // setAppInfo writes the static videoHost, so the second call in this test overwrites the
        // same field when the region changes.
        TTVideoUploaderTop.setAppInfo(context, config);
        assertEquals(TTUploadUtil.DEFAULT_VOD_TOP_HOST_AP_SINGAPORE, TTVideoUploaderTop.videoHost);
        // A region with no known host falls back to the default host rather than keeping the
        // previous one.
        config.put("region", "mars-1");
        TTVideoUploaderTop.setAppInfo(context, config);
        assertEquals(TTUploadUtil.DEFAULT_VOD_TOP_HOST, TTVideoUploaderTop.videoHost);
    }

    @Test
    public void deviceIdIsFoundByReflection() {
        // TTLogUploadTobExist must find AppLog; getDeviceID then returns the id AppLog makes once
        // per process, so both reads agree.
        assertTrue(TTLogUploadTob.TTLogUploadTobExist());
        assertFalse(AppLog.getDid().isEmpty());
        assertEquals(AppLog.getDid(), TTLogUploadTob.getDeviceID());
    }

    @Test
    public void uploadLogAddsModuleIdAndNeedsAClient() throws Exception {
        List<String> sent = new ArrayList<>();
        // With no client registered, onUploadLog must return without throwing, and the event is
        // dropped, since the final list holds only the second event.
        Env.setAppLogClient(null);
        new TTLogUploadTob().onUploadLog("lost", new JSONObject());
        Env.setAppLogClient(new Env.AppLogClient() {
            @Override
            public void onUpload(String eventName, JSONObject event) {
                sent.add(eventName + event);
            }

            @Override
            public String getDeviceID() {
                return "";
            }
        });
        new TTLogUploadTob().onUploadLog("upload", new JSONObject("{\"a\":2}"));
        // The static client is cleared before asserting so it does not carry over into other
        // tests.
        Env.setAppLogClient(null);
        // The forwarded event keeps the caller's field and gains module_id 1.
        assertEquals(List.of("upload{\"a\":2,\"module_id\":1}"), sent);
    }

    @Test
    public void mapsSkipEmptyKeysAndNullGivesNull() throws Exception {
        Map<String, Object> map = new HashMap<>();
        // Both helpers drop the empty key, leaving only k, and both turn a null map into null.
        map.put("", 1);
        map.put("k", "v");
        assertEquals("{\"k\":\"v\"}", TTUploadUtil.mapToString(map));
        assertEquals("{\"k\":\"v\"}", TTUploadUtil.mapToJSON(map).toString());
        assertNull(TTUploadUtil.mapToString(null));
        assertNull(TTUploadUtil.mapToJSON(null));
    }

    @Test
    public void versionStringToInt() {
        // The expected value reads as two decimal digits per part: 1.2.3 becomes 1, 02, 03, that
        // is 10203; an empty or all-dot string gives 0.
        assertEquals(10203, TTUploadUtil.versionStringToInt("1.2.3"));
        assertEquals(0, TTUploadUtil.versionStringToInt(""));
        assertEquals(0, TTUploadUtil.versionStringToInt(".."));
    }
}
