/*
 * Runs one real upload from system properties: upload.file, upload.token and an optional
 * upload.region. It registers an Env client and a listener that print log events, progress and the
 * result to standard output. It then starts the uploader and runs the main looper until complete
 * or fail sets done. There is no timeout, so a run that never ends either way keeps looping.
 */
package com.ss.ttuploader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pandora.common.env.Env;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uploads one file as an app would. Run by name (see the README):
 * -Dupload.file=PATH -Dupload.token=BASE64 [-Dupload.region=us-east-1]
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
    /**
     * Set by the listener on complete or fail; volatile so that the polling loop sees the write.
     */
    private volatile boolean done;

    @Test
    public void upload() throws Exception {
        String region = System.getProperty("upload.region");
        TTVideoUploaderTop.setAppInfo(RuntimeEnvironment.getApplication(),
                region == null ? null : Collections.singletonMap("region", region));
        Env.setAppLogClient(new Env.AppLogClient() {
            @Override
            public void onUpload(String eventName, JSONObject event) {
                System.out.println("app log " + eventName + ": " + event);
            }

            @Override
            public String getDeviceID() {
                return "";
            }
        });

        TTVideoUploaderTop uploader = new TTVideoUploaderTop();
        uploader.setListener(new TTVideoUploaderListenerTop() {
            @Override
            public void onNotify(int what, long parameter, TTVideoInfoTop info) {
                if (what == TTVideoUploaderTop.MsgIsUpdateProgress) {
                    System.out.println("progress " + parameter + "%");
                } else if (what == TTVideoUploaderTop.MsgIsComplete) {
                    System.out.println("complete: video id " + info.mVideoId + ", cover " + info.mCoverUri
                            + ", TOS key " + info.mTosKey + ", media info " + info.mVideoMediaInfo);
                    done = true;
                } else if (what == TTVideoUploaderTop.MsgIsFail) {
                    System.out.println("failed, code " + parameter);
                    done = true;
                }
            }

            @Override
            public void onLog(int what, int code, String log) {
                System.out.println("native log: " + log);
            }
        });

        TTVideoUploaderConfigTop config = new TTVideoUploaderConfigTop();
        config.mFilePathName = System.getProperty("upload.file");
        // Only a token is set, with no access key id, so the token must carry both the apply and
        // commit tokens.
        config.mUploadToken = System.getProperty("upload.token");
        uploader.setUploadConfig(config);
        uploader.start();
        // Each pass sleeps, then runs the messages queued on the main looper, which is how
        // notifications reach the listener here.
        while (!done) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        uploader.close();
    }
}
