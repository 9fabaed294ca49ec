/*
 * Robolectric tests that drive TTVideoUploaderTop the way an app does: each test writes a file
 * into the app cache, builds a config, calls start and runs the main looper until a complete or
 * fail notification arrives. The test class is both the uploader listener and the Env app log
 * client, so notifications, their parameters, native log lines and log events all collect in lists
 * that the assertions read. setUp resets the static region, settings JSON and client before each
 * test, and tearDown closes the uploader.
 */
package com.ss.ttuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.pandora.common.env.Env;
import com.pandora.common.settings.TTVideoSettingManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Uploads through TTVideoUploaderTop and the native stand-in, as an app would. */
@RunWith(RobolectricTestRunner.class)
public class TTVideoUploaderTopTest implements TTVideoUploaderListenerTop, Env.AppLogClient {
    /**
     * These are synchronized lists because onLog runs on the native thread, per the listener
     * contract, while the test thread reads them.
     */
    private final List<Integer> notified = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> parameters = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logLines = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the info from the latest MsgIsComplete; each later upload overwrites it.
     */
    private TTVideoInfoTop completed;
    private TTVideoUploaderTop uploader;

    @Override
    public void onNotify(int what, long parameter, TTVideoInfoTop info) {
        notified.add(what);
        parameters.add(parameter);
        if (what == TTVideoUploaderTop.MsgIsComplete) {
            completed = info;
        }
    }

    @Override
    public void onLog(int what, int code, String log) {
        logLines.add(log);
    }

    @Override
    public void onUpload(String eventName, JSONObject event) {
        events.add(event);
    }

    @Override
    public String getDeviceID() {
        return "device-1";
    }

    @Before
    public void setUp() throws Exception {
        // Resets static region and settings state that earlier tests may have changed.
        TTVideoUploaderTop.setAppInfo(RuntimeEnvironment.getApplication(), null);
        TTVideoSettingManager.setSettingsJson(null);
        Env.setAppLogClient(this);
        uploader = new TTVideoUploaderTop();
        uploader.setListener(this);
    }

    @After
    public void tearDown() {
        uploader.close();
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private TTVideoUploaderConfigTop config(File file) {
        TTVideoUploaderConfigTop config = new TTVideoUploaderConfigTop();
        config.mFilePathName = file.getPath();
        config.mAccessKeyId = "ak";
        config.mSliceSize = 1024;
        return config;
    }

    /**
     * Polls up to 1000 times, about ten seconds. Each pass sleeps, then runs the messages queued
     * on the main looper so that Handler posts reach the listener. On timeout it returns quietly
     * and leaves the assertions to fail.
     */
    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Uploads and returns the last notification. */
    private int upload(TTVideoUploaderConfigTop config) throws InterruptedException {
        // The lists are cleared so that the returned notification and the progress checks cover
        // only this upload.
        notified.clear();
        parameters.clear();
        uploader.setUploadConfig(config);
        uploader.start();
        idleUntil(() -> notified.contains(TTVideoUploaderTop.MsgIsComplete) || notified.contains(TTVideoUploaderTop.MsgIsFail));
        // Returns the newest notification, which is the one that ended the wait unless the poll
        // timed out.
        return notified.get(notified.size() - 1);
    }

    @Test
    public void uploadReportsProgressThenCompletesWithInfoAndLogs() throws Exception {
        assertFalse(TTVideoUploaderTop.isError());
        byte[] bytes = new byte[4000];
        // The file is 4000 bytes with one nonzero byte; later uploads show that the byte's value
        // decides the video id.
        bytes[7] = 1;
        TTVideoUploaderConfigTop config = config(file("a.mp4", bytes));
        config.mSpace = "space1";
        config.mProcessAction = TTVideoUploaderConfigTop.ProcessActionSnapshot;
        config.snapshotTime = 1.5f;

        assertEquals(TTVideoUploaderTop.MsgIsComplete, upload(config));
        // With mSliceSize 1024, 4000 bytes make four slices. Each slice sends a notification of
        // what 1, then one of what 0 follows, which is MsgIsComplete as the return value shows.
        // Progress truncates: 1024/4000 gives 25, 2048 gives 51, 3072 gives 76 and 4000 gives 100,
        // and the complete notification also carries 100.
        assertEquals(List.of(1, 1, 1, 1, 0), notified);
        assertEquals(List.of(25L, 51L, 76L, 100L, 100L), parameters);
        String videoId = completed.mVideoId;
        // The TOS key is the space, a slash, then the video id without its first character.
        assertEquals("space1/" + videoId.substring(1), completed.mTosKey);
        // The cover name formats snapshotTime 1.5 with three decimals.
        assertEquals(videoId + "/snapshot_1.500.jpg", completed.mCoverUri);
        assertEquals(4000, new JSONObject(completed.mVideoMediaInfo).getInt("FileSize"));
        JSONObject event = events.get(events.size() - 1);
        assertEquals(1, event.getInt("module_id"));
        assertEquals("complete", event.getString("result"));
        assertTrue(logLines.get(logLines.size() - 1).contains("\"complete\""));

        // The same bytes in another file give the same video id, and without the snapshot action
        // mCoverUri is empty.
        upload(config(file("b.mp4", bytes.clone())));
        assertEquals(videoId, completed.mVideoId);
        assertEquals("", completed.mCoverUri);
        // Changing the one byte, after b.mp4 got a clone, gives a different id.
        bytes[7] = 2;
        upload(config(file("c.mp4", bytes)));
        assertNotEquals(videoId, completed.mVideoId);
    }

    @Test
    public void unreadableFileOrMissingCredentialsFail() throws Exception {
        TTVideoUploaderConfigTop config = config(file("a.mp4", new byte[10]));
        // With neither an access key id nor a token, the upload fails with parameter 1002.
        config.mAccessKeyId = null;
        assertEquals(TTVideoUploaderTop.MsgIsFail, upload(config));
        assertEquals(Long.valueOf(1002), parameters.get(parameters.size() - 1));

        List<Integer> handled = new ArrayList<>();
        // A Handler set here receives the raw messages in place of listener delivery, and a
        // missing file yields only MsgIsFail, with error_code 1001 in the log event.
        uploader.setHandler(new Handler(Looper.getMainLooper(), message -> handled.add(message.what)));
        uploader.setUploadConfig(config(new File("/no/such/file")));
        uploader.start();
        idleUntil(() -> !handled.isEmpty());
        assertEquals(List.of(TTVideoUploaderTop.MsgIsFail), handled);
        assertEquals(1001, events.get(events.size() - 1).getInt("error_code"));
    }

    private static String token(String json) {
        // NO_WRAP keeps the Base64 token on a single line.
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void tokenGivesCredentialsOnlyWhenWhole() throws Exception {
        TTVideoUploaderConfigTop config = config(file("a.mp4", new byte[10]));
        config.mAccessKeyId = null;
        // A token holding both ApplyUploadToken and CommitUploadToken is enough without an access
        // key id.
        config.mUploadToken = token("{\"ApplyUploadToken\":\"apply\",\"CommitUploadToken\":\"commit\"}");
        assertEquals(TTVideoUploaderTop.MsgIsComplete, upload(config));

        uploader.close();
        uploader = new TTVideoUploaderTop();
        uploader.setListener(this);
        // A token without CommitUploadToken makes the upload fail.
        config.mUploadToken = token("{\"ApplyUploadToken\":\"apply\"}");
        assertEquals(TTVideoUploaderTop.MsgIsFail, upload(config));
    }

    private String hostOfUpload(TTVideoUploaderConfigTop config) throws Exception {
        upload(config);
        // The host is read from the last log event, so even a failing upload reports it.
        return events.get(events.size() - 1).getString("host");
    }

    @Test
    public void hostFollowsConfigThenSettingsUpdateThenSettingsJsonThenRegion() throws Exception {
        // This is the lowest priority, the host from the region; a missing file works because only
        // the host is checked.
        TTVideoUploaderTop.setAppInfo(RuntimeEnvironment.getApplication(), Collections.singletonMap("region", "us-east-1"));
        TTVideoUploaderConfigTop config = config(new File("/no/such/file"));
        assertEquals(TTUploadUtil.DEFAULT_VOD_TOP_HOST_US_EAST, hostOfUpload(config));

        // byte_vod_host in the settings JSON takes priority over the region.
        TTVideoSettingManager.setSettingsJson(new JSONObject("{\"byte_vod_host\":[\"settings.host\"]}"));
        assertEquals("settings.host", hostOfUpload(config));

        // onUpdated takes priority over the settings JSON, and the first host in the list is used.
        uploader.onUpdated(new JSONObject("{\"byte_vod_host\":[\"updated.host\",\"other.host\"]}"));
        assertEquals("updated.host", hostOfUpload(config));

        // mVideoHostName in the config takes priority over every other source.
        config.mVideoHostName = "config.host";
        assertEquals("config.host", hostOfUpload(config));
    }

    @Test
    public void stopCancelsTheRunningUploadAndLogsIt() throws Exception {
        // At 200 KiB in 1024-byte slices, the upload is still running when the first notification
        // arrives, which leaves time to stop it.
        uploader.setUploadConfig(config(file("big.mp4", new byte[200 * 1024])));
        uploader.start();
        idleUntil(() -> !notified.isEmpty());
        // stop must keep complete from arriving and must log an event whose result is stop.
        uploader.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notified.contains(TTVideoUploaderTop.MsgIsComplete));
        assertEquals("stop", events.get(events.size() - 1).getString("result"));
    }

    @Test
    public void closedUploaderDoesNothing() throws Exception {
        uploader.setUploadConfig(config(file("a.mp4", new byte[10])));
        // After close, start and stop send no notification and no log event.
        uploader.close();
        uploader.start();
        uploader.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified.isEmpty());
        assertTrue(events.isEmpty());
    }

    @Test
    public void deviceIdComesFromTheAppLogClient() {
        assertEquals("device-1", uploader.getDeviceId());
        // With no client the device id is the empty string, not null.
        Env.setAppLogClient(null);
        assertEquals("", uploader.getDeviceId());
    }
}
