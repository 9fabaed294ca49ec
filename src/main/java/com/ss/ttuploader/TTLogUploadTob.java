/*
 * Sends upload log events to the app log client held by Env, tagging each one with module_id 1,
 * and reaches the AppLog class by reflection to test whether it is present and to read a device id
 * from it. The loaded class is cached in the static mAppLogClass under a lock on this class, so
 * TTLogUploadTobExist and getDeviceID share it and whichever runs first loads it. onPause and
 * onResume do nothing.
 */
package com.ss.ttuploader;

import android.util.Log;

import com.pandora.common.env.Env;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class TTLogUploadTob implements TTLogUpload {
    private static String mDeviceId = "";
    public static final String APP_REGION_CHINA = "cn-north-1";
    public static final String APP_REGION_AMERICA = "us-east-1";
    public static final String APP_REGION_SINGAPORE = "ap-singapore-1";
    private static final String TAG = "TTLogUploadTob";
    public static final String APPLOG_CLASS_NAME = "com.bytedance.applog.AppLog";
    public static Class<?> mAppLogClass = null;
    /**
     * Returns true once the AppLog class has been loaded, now or by an earlier call; a failed
     * Class.forName is caught and gives false, and is retried on the next call because the cache
     * stays null.
     */
    public static boolean TTLogUploadTobExist() {
        try {
            //  反射 AppLog
            synchronized (TTLogUploadTob.class) {
                if (mAppLogClass == null) {
                    mAppLogClass = Class.forName(APPLOG_CLASS_NAME);
                }
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onUploadLog(String event_name, JSONObject result) {
        // With no app log client the event is dropped. A failing put of module_id is swallowed, so
        // the event is still uploaded, just without the tag.
        if (Env.getAppLogClient() != null) {
            Log.v("ttmn","Env.getAppLogClient");
            try {
                //module_id
                result.put("module_id", 1);
            } catch (Exception e) {
            }
            //上传日志（APPLog_event_name）
            Env.getAppLogClient().onUpload(event_name, result);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    public static String getDeviceID() {
        try {
            // 反射
            synchronized (TTLogUploadTob.class) {
                if (mAppLogClass == null) {
                    mAppLogClass = Class.forName(APPLOG_CLASS_NAME);
                }
            }
            // Any failure here, whether the class is absent, getDid is not declared, or the call
            // itself throws, is caught below and turns into an empty string.
            Method getDidMethod = mAppLogClass.getDeclaredMethod("getDid");
            getDidMethod.setAccessible(true);
            return (String)getDidMethod.invoke(mAppLogClass);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
