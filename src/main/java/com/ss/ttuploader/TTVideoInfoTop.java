/*
 * Holds one upload result or progress update, built by TTVideoUploaderTop.onNotify and handed to
 * the listener through a Message.
 */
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
     * The one parameter fills both mProgress and mErrcode, so the message type decides which
     * meaning the reader should take.
     */
    public TTVideoInfoTop(String videoId, String coverUri, long parameter, String tosKey, String mediaInfo, String encryptionInfo) {
        mVideoId = videoId;
        mCoverUri = coverUri;
        mProgress = parameter;
        mErrcode = parameter;
        mTosKey = tosKey;
        mVideoMediaInfo = mediaInfo;
        mEncryptionInfo = encryptionInfo;
    }
}
