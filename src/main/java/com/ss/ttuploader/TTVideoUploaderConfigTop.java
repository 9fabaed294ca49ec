/*
 * Settings bag that TTVideoUploaderTop.setUploadConfig copies into the native uploader. The int
 * fields default to -1 and are only forwarded when greater than 0. Strings and maps are only
 * forwarded when non-null and non-empty. Some boolean fields are always written and others only
 * when true.
 */
package com.ss.ttuploader;

import java.util.Map;

public class TTVideoUploaderConfigTop {
    public String mFilePathName;
    public String mVideoHostName;
    public String mUploadToken;
    public String mFileType;
    public String mUploadCookie;
    /**
     * Must not be null: setUploadConfig unboxes it for its > 0 test, and the default 0 means no
     * device id is sent.
     */
    public Long mDeviceID = 0L;
    public String mTraceID;
    public String mServerParameter;
    public boolean mEnableBoe = false;
    public int mSliceRetryCount = -1;
    public int mFileRetryCount = -1;
    public int mSliceTimeout = -1;
    public int mSliceSize = -1;
    public Map<String, Object> mPolicyParams;
    public Map<String, Object> mConfig;
    public int mSoucketNum = -1 ;
    public int mMaxFailTime = -1;
    public boolean mEnableHttps = false;
    public boolean mEnableKeepAlive = false;
    public boolean mEnableExtrernDNS = false;
    public int mAliveMaxFailTime = -1;
    public boolean mEnablePostMethod= false;
    public int mTcpOpenTimeOutMissiSec = -1;
    public boolean mEnableFileTryHttps = true;
    public int mTranTimeout = - 1;
    public Map<String, Object> mOptionInfo;
    public String mTemplateId;
    public String mSpace;
    public String mAccessKeyId;
    public String mSecretAccessKey;
    public String mSessionToken;
    public String mExpiredTime;
    public String mRegion;


    /**
     * The process action values are distinct bits, so they can be combined with |; mProcessAction
     * is passed to the native side unchanged.
     */
    public static final int ProcessActionNoProcess = 0x01;
    public static final int ProcessActionSnapshot = 0x02;
    public static final int ProcessActionEncryption = 0x04;
    public static final int ProcessActionStartWorkflow = 0x08;
    public static final int ProcessActionAddOptionInfo = 0x10;
    public static final int ProcessActionGetMedia = 0x20;

    public int mProcessAction = ProcessActionNoProcess;

    /**
     * Always passed to the native poster setting, so 0 is sent when it is left untouched.
     */
    public float snapshotTime = 0.f;
}
