package com.ss.ttuploader;

public class TTVideoInfoTop {
    public String mVideoId;
    public String mCoverUri;
    public long mProgress;
    public long mErrcode;
    public String mTosKey;
    public String mVideoMediaInfo;
    public String mEncryptionInfo;

    /**
     * The one parameter fills both mProgress and mErrcode. Which meaning holds depends on the
     * message the object was built for.
     */
    public TTVideoInfoTop(String id, String url, long parameter, String uploadFileKey, String videoAux, String unpaskeInfo) {
        mVideoId = id;
        mCoverUri = url;
        mProgress = parameter;
        mErrcode = parameter;
        mTosKey = uploadFileKey;
        mVideoMediaInfo = videoAux;
        mEncryptionInfo = unpaskeInfo;
    }
}
