/*
 * Java wrapper around a native uploader handle. The constructor creates the handle,
 * setUploadConfig copies a TTVideoUploaderConfigTop into it as numbered string and int values, and
 * start, stop and close drive it. onNotify turns status codes into TTVideoInfoTop messages posted
 * to a Handler, whose callback handleMessage passes them to the listener on that handler's thread.
 * Settings updates store an upload host list in SharedPreferences, which setUploadConfig later
 * reads. setAppInfo must have supplied a context before setUploadConfig runs. Start takes the read
 * lock and stop and close take the write lock, guarding the handle.
 */
package com.ss.ttuploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.pandora.common.env.Env;
import com.pandora.common.settings.ISettingsListener;
import com.pandora.common.settings.TTVideoSettingManager;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTVideoUploaderTop implements android.os.Handler.Callback, ISettingsListener {

    /**
     * Key numbers passed to the native setters and getters; they are not contiguous, and changing
     * one changes which native value a call reads or writes.
     */
    static public final int KeyIsPathName = 0;
    static public final int KeyIsVideoUploadDomain = 3;
    static public final int KeyIsUploadCookie = 4;
    static public final int KeyIsSliceRetryCount = 5;
    static public final int KeyIsFileRetryCount = 6;
    static public final int KeyIsSliceTimeout = 7;
    static public final int KeyIsSliceSize = 8;
    static public final int KeyIsSocketNum = 9;
    static public final int KeyIsGetVideoId = 10;
    static public final int KeyIsGetCoverUrI = 12;
    static public final int KeyIsMaxFailTime = 13;
    static public final int KeyIsServerParameter = 16;
    static public final int KeyIsEnableHttps = 19;
    static public final int KeyIsEnableKeepAlive = 20;
    static public final int KeyIsEnableExternDNS = 21;
    static public final int KeyIsAliveMaxFailTime = 22;
    static public final int KeyIsEnablePostMethod = 23;
    static public final int KeyIsTcpOpenTimeOutMilliSec = 24;
    static public final int KeyIsEnableFileTryHttps = 25;
    static public final int KeyIsEnableExternNet = 26;
    static public final int KeyIsObjectType = 54;
    static public final int KeyIsPolicyParams = 55;
    static public final int keyIsConfigString = 56;
    static public final int KeyIsSetTranTimeOutUnit = 64;
    static public final int KeyIsSetDeviceID = 66;
    static public final int KeyIsSetOpenBoe = 67;
    static public final int KeyIsMediaInfo = 68;
    static public final int KeyIsSetTraceId = 69;
    static public final int KeyIsApplyAuth = 71;
    static public final int KeyIsCommitAuth = 72;
    static public final int KeyIsEncryptionInfo = 73;
    static public final int KeyIsOptionInfo = 75;
    static public final int KeyIsTemplateId = 76;
    static public final int KeyIsOpenTop = 77;
    static public final int KeyIsSpace = 78;
    static public final int KeyIsProcessActionTypeTop = 79;
    static public final int KeyIsAccessKey = 81;
    static public final int KeyIsSecretAccessKey = 82;
    static public final int KeyIsSessionToken = 83;
    static public final int KeyIsExpiredTime = 84;
    static public final int KeyIsRegionName = 85;
    static public final int KeyIsGetLog = 100;
    static public final int KeyIsGetTosKey = 300;

    /**
     * Used both as the what code given to onNotify and as Message.what, so the listener receives
     * the same numbers.
     */
    static public final int MsgIsComplete = 0;
    static public final int MsgIsUpdateProgress = 1;
    static public final int MsgIsFail = 2;
    static public final int MsgIsUpdateSetting = 3;

    /**
     * Values of mState. It stays -1 until the constructor sets IsInit, and onNotify acts only
     * while it is IsStart.
     */
    static public final int IsInit = 0;
    static public final int IsStart = 1;
    static public final int IsFail = 2;
    static public final int IsComplete = 3;
    static public final int IsStop = 4;
    static public final int IsClose = 5;
    private SharedPreferences mSp;

    private int mState = -1;
    /**
     * Shared by every instance and reset by each setAppInfo call; it is the fallback host when no
     * stored or settings host list exists.
     */
    static public String videoHost = TTUploadUtil.DEFAULT_VOD_TOP_HOST;

    public JSONObject mSettings = null;

    /**
     * Only _create is an instance method; every other native call is static and is given the
     * handle it returned.
     */
    private final native long _create(int useTouTiao, int aid);
    private static native void _setStringValue(long handle, int key, String value);
    private static native String _getStringValue(long handle, int key);
    private static native void _setPoster(long handle, float time);
    private static native void _setIntValue(long handle, int key, int value);
    private static native void _setInt64Value(long handle, int key, long value);
    private static native void _close(long handle);
    private static native void _start(long handle);
    private static native String _stop(long handle);

    private static native void _setObject(long handle, int key, Object obj);
    private static final String TAG = "TTVideoUploaderTop";

    static public String KEY_VOD_TOP_HOST = "byte_vod_host";
    static public String videoSettingKey = "com.video.ttvideosetting";

    static private boolean IsErrored = false;
    static {
        // A missing library is recorded in IsErrored instead of being thrown, so the class still
        // loads; the constructor then fails because _create throws, its handle stays 0, and it
        // raises its own exception.
        try {
            System.loadLibrary("ttvideouploader");
        } catch (Throwable e) {
            Log.v("ttmn", "loadLibrary err");
            IsErrored = true;
            e.printStackTrace();
        }
    }
    private long mHandle;
    private Handler mHandler = null;
    /**
     * start holds the read lock, while stop and close hold the write lock, so neither can run
     * while a start is under way.
     */
    private final ReentrantReadWriteLock.ReadLock mReadLock;
    private final ReentrantReadWriteLock.WriteLock mWriteLock;

    private TTVideoUploaderListenerTop mListener = null;
    private Context mContext;
    private static Context mSettingContext;

    // add log
    private TTLogUpload mTTVideoLogUpload = new TTLogUploadTob();
    private AbstractListenner mAbstractListener = null;

    /**
     * The region is matched ignoring case, so "US-EAST-1" selects the us-east-1 host; an unknown
     * region keeps the default host. A region value that is not a String throws
     * ClassCastException.
     */
    public static void setAppInfo(Context context, Map<String, Object> config) {
        videoHost = TTUploadUtil.DEFAULT_VOD_TOP_HOST;
        if (config != null && config.containsKey("region")) {
            String region = (String)config.get("region");
            if (region.equalsIgnoreCase(TTLogUploadTob.APP_REGION_CHINA)) {
                videoHost = TTUploadUtil.DEFAULT_VOD_TOP_HOST;
            } else if (region.equalsIgnoreCase(TTLogUploadTob.APP_REGION_AMERICA)) {
                videoHost = TTUploadUtil.DEFAULT_VOD_TOP_HOST_US_EAST;
            } else if (region.equalsIgnoreCase(TTLogUploadTob.APP_REGION_SINGAPORE)) {
                videoHost = TTUploadUtil.DEFAULT_VOD_TOP_HOST_AP_SINGAPORE;
            }
        }

        // setUploadConfig calls getApplicationContext on this without a null check, so this method
        // has to run first.
        mSettingContext = context;
    }

    public static boolean isError() {
        return IsErrored;
    }

    /**
     * The handle is created first; if it is 0 no Handler is made and the exception leaves the
     * object unusable. On a thread without a Looper, callbacks go to the main thread.
     */
    public TTVideoUploaderTop() throws Exception {

        try {
            mHandle = _create(0, 1);
        } catch (Throwable e) {
            mHandle = 0;
        }
        if (mHandle == 0) {
            throw new Exception("create native uploader fail");
        } else if (Looper.myLooper() != null) {
            mHandler = new android.os.Handler(this);
        } else {
            mHandler = new android.os.Handler(Looper.getMainLooper(), this);
        }

        // Written straight after creation, before any config value is set.
        _setIntValue(mHandle, KeyIsOpenTop, 1);

        // mReadWriteLock is declared further down, but as a field initializer it is already set
        // when the constructor body runs.
        mReadLock = mReadWriteLock.readLock();
        mWriteLock = mReadWriteLock.writeLock();

        mState = IsInit;

    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(videoSettingKey, Context.MODE_PRIVATE);
    }

    /**
     * Messages from onNotify then go to this handler and reach handleMessage here only if it was
     * built with this object as its callback.
     */
    public void setHandler(android.os.Handler handler) {
        mHandler = handler;
    }

    public void setListener(TTVideoUploaderListenerTop listener) {
        mListener = listener;
    }

    /**
     * Ignores every call unless a start is under way. Complete and fail change mState before
     * posting, so any later notification is dropped until start runs again. On complete the
     * results are read from the native side on the calling thread, before the message is queued.
     */
    public void onNotify(int what, long parameter, int code) {
        if (mState != IsStart) {
            return;
        }

        TTVideoInfoTop ttVideoInfo = null;
        String logString = null;
        switch (what) {
            case MsgIsComplete:
                String videoID = _getStringValue(mHandle, KeyIsGetVideoId);
                String coverURI = _getStringValue(mHandle, KeyIsGetCoverUrI);
                String tosKey = _getStringValue(mHandle, KeyIsGetTosKey);
                String mediaInfo = _getStringValue(mHandle, KeyIsMediaInfo);
                String encryptionInfo = _getStringValue(mHandle, KeyIsEncryptionInfo);
                ttVideoInfo = new TTVideoInfoTop(videoID, coverURI, parameter, tosKey, mediaInfo, encryptionInfo);
                logString = _getStringValue(mHandle, KeyIsGetLog);
                addLogToManager(logString);
                mState = IsComplete;
                break;

            case MsgIsFail:
                logString = _getStringValue(mHandle, KeyIsGetLog);
                ttVideoInfo = new TTVideoInfoTop(null, null, parameter, null, null, null);
                addLogToManager(logString);
                mState = IsFail;
                break;
            case MsgIsUpdateProgress:
                ttVideoInfo = new TTVideoInfoTop(null, null, parameter, null, null, null);
                break;
            default:
                break;
        }

        // Codes other than complete, fail and progress are still posted, with a null obj.
        Message message = mHandler.obtainMessage();

        message.what = what;
        message.obj = ttVideoInfo;
        message.sendToTarget();
    }

    /**
     * Passes log lines straight to the listener with no state check, on the calling thread rather
     * than through the handler.
     */
    public void onLogInfo(int what, int code, String logStr) {
        if (mListener == null) {
            return;
        }
        mListener.onLog(what, code, logStr);
    }

    @Override
    public boolean handleMessage(Message message) {
        int what = message.what;
        long parameter = 0;

        if (mListener == null) {
            return true;
        }
        TTVideoInfoTop info = (TTVideoInfoTop)message.obj;

        if (info != null) {
            parameter = info.mProgress;
        }

        mListener.onNotify(what, parameter, info);

        return true;
    }

    /**
     * Input that is not valid JSON leaves eventJson null. Nothing then goes to the app log client,
     * but addEvent still receives null.
     */
    public void addLogToManager(String eventString) {
        JSONObject eventJson = null;
        try {
            eventJson = new JSONObject(eventString);
        } catch (Exception e) {
            eventJson = null;
        }
        // Parsed events are tagged with module_id 1 and uploaded under the name video_upload.
        if (eventJson != null && Env.getAppLogClient() != null) {
            Log.v("ttmn","Env.getAppLogClient");
            try {
                //module_id
                eventJson.put("module_id", 1);
            } catch (Exception e) {
            }
            //上传日志（APPLog_event_name）
            Env.getAppLogClient().onUpload("video_upload", eventJson);
        }

        Log.v("ttmn", eventString);
        UploadEventManager.instance.addEvent(eventJson);
    }


    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    /**
     * Call after construction and before start. The host comes from config.mVideoHostName if set;
     * otherwise from the first entry of the list stored in SharedPreferences; failing that, from
     * byte_vod_host in the settings JSON; and otherwise from videoHost. The settings JSON is only
     * read when nothing is stored.
     */
    public void setUploadConfig(TTVideoUploaderConfigTop config) {
        if (config.mFilePathName != null && !config.mFilePathName.isEmpty()) {
            setStringValue(KeyIsPathName, config.mFilePathName);
        }

        String topHost = videoHost;
        JSONArray hosts = null;
        mContext = mSettingContext.getApplicationContext();
        mSp = getSharedPreferences(mContext);
        String hostStr = mSp.getString(KEY_VOD_TOP_HOST, null);
        try {
            if (!TextUtils.isEmpty(hostStr) && (hostStr.length() != 0)) {
                hosts = new JSONArray(hostStr);
                Log.v("ttmn", String.format("hostStr:%s", hostStr));
            } else {
                JSONObject settings = TTVideoSettingManager.getSettingsJson();
                if (settings != null) {
                    try {
                        hosts = new JSONArray(settings.getString("byte_vod_host"));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (hosts != null && hosts.length() > 0) {
            // The first entry must be a String, because the cast throws ClassCastException
            // otherwise.
            topHost  = (String)hosts.opt(0);
        }
        Log.v("ttmn", String.format("topHost:%s", topHost));
        if (config.mVideoHostName != null && !config.mVideoHostName.isEmpty()) {
            topHost = config.mVideoHostName;
        }

        setStringValue(KeyIsVideoUploadDomain, topHost);

        if (config.mUploadToken != null && !config.mUploadToken.isEmpty()) {
            // The token is Base64 text of a JSON object. Both getString calls run before either
            // setter, so if either key is missing the JSONException skips setting both tokens.
            byte[] decodeStringbytes = Base64.decode(config.mUploadToken.getBytes(), Base64.NO_WRAP);
            String decodeString = new String(decodeStringbytes);

            try {
                JSONObject authJson = new JSONObject(decodeString);
                String applyAuth = authJson.getString("ApplyUploadToken");
                String commitAuth = authJson.getString("CommitUploadToken");
                if (applyAuth != null && !applyAuth.isEmpty()) {
                    setStringValue(KeyIsApplyAuth, applyAuth);
                }

                if(commitAuth != null && !commitAuth.isEmpty()) {
                    setStringValue(KeyIsCommitAuth, commitAuth);
                }
            } catch (JSONException e) {
                Log.e(TAG, "uploadToken is encode json error !!!");
                e.printStackTrace();
            }
        }

        if (config.mFileType != null && !config.mFileType.isEmpty()) {
            setStringValue(KeyIsObjectType, config.mFileType);
        }

        if (config.mUploadCookie != null && !config.mUploadCookie.isEmpty()) {
            setStringValue(KeyIsUploadCookie, config.mUploadCookie);
        }

        if (config.mServerParameter != null && !config.mServerParameter.isEmpty()) {
            setStringValue(KeyIsServerParameter, config.mServerParameter);
        }

        if (config.mDeviceID > 0) {
                _setInt64Value(mHandle, KeyIsSetDeviceID, config.mDeviceID);
        }

        if (config.mTraceID != null && !config.mTraceID.isEmpty()) {
            setStringValue(KeyIsSetTraceId, config.mTraceID);
        }

        if (config.mSpace != null && !config.mSpace.isEmpty()) {
            setStringValue(KeyIsSpace, config.mSpace);
        }

        // The Boe, HTTPS, POST and file-retry HTTPS flags are always written, so false resets them
        // to 0; keep-alive and external DNS below are only written when true.
        if (config.mEnableBoe) {
            _setIntValue(mHandle, KeyIsSetOpenBoe, 1);
        } else {
            _setIntValue(mHandle, KeyIsSetOpenBoe, 0);
        }


        // Counts, sizes and timeouts are forwarded only when positive, so the -1 default leaves
        // the native value as it was.
        if (config.mSliceRetryCount > 0) {
            _setIntValue(mHandle, KeyIsSliceRetryCount, config.mSliceRetryCount);
        }

        if (config.mFileRetryCount > 0) {
            _setIntValue(mHandle, KeyIsFileRetryCount, config.mFileRetryCount);
        }

        if (config.mSliceTimeout > 0) {
            _setIntValue(mHandle, KeyIsSliceTimeout, config.mSliceTimeout);
        }

        if (config.mSliceSize > 0) {
            _setIntValue(mHandle, KeyIsSliceSize, config.mSliceSize);
        }

        if (config.mSoucketNum > 0) {
            _setIntValue(mHandle, KeyIsSocketNum, config.mSoucketNum);
        }

        if (config.mMaxFailTime > 0 ) {
            _setIntValue(mHandle, KeyIsMaxFailTime, config.mMaxFailTime);
        }

        if (config.mEnableHttps) {
            _setIntValue(mHandle, KeyIsEnableHttps, 1);
        } else {
            _setIntValue(mHandle, KeyIsEnableHttps, 0);
        }

        if (config.mEnableKeepAlive) {
            _setIntValue(mHandle, KeyIsEnableKeepAlive, 1);
        }

        if (config.mEnableExtrernDNS) {
            _setIntValue(mHandle, KeyIsEnableExternDNS, 1);
        }

        if (config.mAliveMaxFailTime > 0) {
            _setIntValue(mHandle, KeyIsAliveMaxFailTime, config.mAliveMaxFailTime);
        }

        if (config.mEnablePostMethod) {
            _setIntValue(mHandle, KeyIsEnablePostMethod, 1);
        } else {
            _setIntValue(mHandle, KeyIsEnablePostMethod, 0);
        }

        if (config.mTcpOpenTimeOutMissiSec > 0) {
            _setIntValue(mHandle, KeyIsTcpOpenTimeOutMilliSec, config.mTcpOpenTimeOutMissiSec);
        }

        if (config.mEnableFileTryHttps) {
            _setIntValue(mHandle, KeyIsEnableFileTryHttps, 1);
        } else {
            _setIntValue(mHandle, KeyIsEnableFileTryHttps, 0);
        }

        if (config.mTranTimeout > 0) {
            _setIntValue(mHandle, KeyIsSetTranTimeOutUnit, config.mTranTimeout);
        }

        // Always written; the default from the config is ProcessActionNoProcess.
        _setIntValue(mHandle, KeyIsProcessActionTypeTop, config.mProcessAction);

        // Maps are sent as JSON text; if mapToString fails it returns null, and the setting is
        // skipped.
        if (config.mOptionInfo != null && !config.mOptionInfo.isEmpty()) {
            String optionInfoStr = TTUploadUtil.mapToString(config.mOptionInfo);
            if (optionInfoStr != null && !optionInfoStr.isEmpty()) {
                setStringValue(KeyIsOptionInfo, optionInfoStr);
            }
        }

        if (config.mTemplateId != null && !config.mTemplateId.isEmpty()) {
            setStringValue(KeyIsTemplateId, config.mTemplateId);
        }

        if (config.mPolicyParams != null && !config.mPolicyParams.isEmpty()) {
            String policyParamsStr = TTUploadUtil.mapToString(config.mPolicyParams);
            if (policyParamsStr != null && !policyParamsStr.isEmpty()) {
                setStringValue(KeyIsPolicyParams, policyParamsStr);
            }
        }

        if (config.mConfig != null && !config.mConfig.isEmpty()) {
            String configStr = TTUploadUtil.mapToString(config.mConfig);
            if (configStr != null && !configStr.isEmpty()) {
                setStringValue(keyIsConfigString,configStr);
            }
        }

        if (config.mAccessKeyId != null && !config.mAccessKeyId.isEmpty()) {
            setStringValue(KeyIsAccessKey, config.mAccessKeyId);
        }

        if (config.mSecretAccessKey != null && !config.mSecretAccessKey.isEmpty()) {
            setStringValue(KeyIsSecretAccessKey, config.mSecretAccessKey);
        }

        if (config.mSessionToken != null && !config.mSessionToken.isEmpty()) {
            setStringValue(KeyIsSessionToken, config.mSessionToken);
        }

        if (config.mExpiredTime != null && !config.mExpiredTime.isEmpty()) {
            setStringValue(KeyIsExpiredTime, config.mExpiredTime);
        }

        if (config.mRegion != null && !config.mRegion.isEmpty()) {
            setStringValue(KeyIsRegionName, config.mRegion);
        }

        _setPoster(mHandle, config.snapshotTime);
    }

    /**
     * mState is set before _start so that notifications raised during the start are accepted.
     * After close the handle is 0 and this does nothing.
     */
    public void start() {
        mReadLock.lock();

        try {
            if (mHandle != 0) {
                mState = IsStart;
                Log.v("ttmn","real start upload");
                _start(mHandle);
            }
        } finally {
            mReadLock.unlock();
        }
    }

    public void stop() {
        mWriteLock.lock();

        try {
            if (mHandle != 0) {
                // The log text returned by _stop goes through the same path as the complete and
                // fail logs; setting IsStop then makes onNotify drop any later callbacks.
                String logMessage = _stop(mHandle);
                addLogToManager(logMessage);
                mState = IsStop;
            }
        } finally {
            mWriteLock.unlock();
        }
    }

    /**
     * Zeroing the handle makes later start, stop, close and setStringValue calls do nothing.
     * Messages still queued on the current handler are removed, so the listener gets no
     * notification after close.
     */
    public void close() {
        mWriteLock.lock();

        try {
            if (mHandle  != 0) {
                _close(mHandle);

                mHandle = 0;
                mState = IsClose;
                mHandler.removeCallbacksAndMessages(null);
            }
        } finally {
            mWriteLock.unlock();
        }
    }


    /**
     * Null values are ignored here, but empty strings pass through; setUploadConfig filters those
     * itself.
     */
    public void setStringValue(int key, String value) {
        if (mHandle == 0 || value == null) {
            return;
        }

        _setStringValue(mHandle, key, value);
    }
    /**
     * Returns an empty string when Env has no app log client.
     */
    public String getDeviceId() {
        if (Env.getAppLogClient() != null) {
            return Env.getAppLogClient().getDeviceID();
        } else {
            return "";
        }
    }

    @Override
    public void onUpdated(JSONObject data) {
        saveData(data);
    }

    /**
     * Needs a context, either from setAppInfo or from an earlier setUploadConfig, because mContext
     * is used even when mSettingContext is null.
     */
    public void saveData(JSONObject data) {

        if (data == null) {
            return;
        }

        JSONArray topHosts = data.optJSONArray(KEY_VOD_TOP_HOST);

        if (mSettingContext != null) {
            mContext = mSettingContext.getApplicationContext();
        }
        mSp = getSharedPreferences(mContext);
        String hostStr = mSp.getString(KEY_VOD_TOP_HOST, null);

        // Only a non-empty list is stored, and only when its JSON text differs from the stored
        // string; apply writes in the background. For example, a stored ["a"] followed by an
        // update of ["a"] leaves the stored value untouched.
        if (topHosts != null && topHosts.length() > 0 ) {
            if (hostStr == null || !topHosts.toString().equals(hostStr)) {
                SharedPreferences.Editor editor = mSp.edit();
                editor.putString(KEY_VOD_TOP_HOST, topHosts.toString());
                editor.apply();
            }
        }
    }
}
