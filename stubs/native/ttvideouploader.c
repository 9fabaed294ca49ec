/*
 * Stand-in for the native uploader libttvideouploader and the video service behind it, which
 * can't be had here. It keeps every option by its key and "uploads" on a thread of its own: it
 * reads the file slice by slice, reports progress, and on completion gives ids made from a
 * digest of the file's bytes. Nothing leaves the machine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

enum { KeyIsPathName = 0, KeyIsVideoUploadDomain = 3, KeyIsSliceSize = 8, KeyIsGetVideoId = 10,
       KeyIsGetCoverUrI = 12, KeyIsMediaInfo = 68, KeyIsApplyAuth = 71, KeyIsSpace = 78,
       KeyIsProcessActionTypeTop = 79, KeyIsAccessKey = 81, KeyIsGetLog = 100,
       KeyIsGetTosKey = 300, KeyCount = 301 };
enum { MsgIsComplete = 0, MsgIsUpdateProgress = 1, MsgIsFail = 2, MsgIsStop = 4 };
enum { ErrFileOpen = 1001, ErrNoCredentials = 1002, ErrStopped = 1003 };
#define ProcessActionSnapshot 0x02
#define DefaultSliceSize (512 * 1024)

typedef struct {
    JavaVM *vm;
    jobject uploader;
    jmethodID onNotify, onLogInfo;
    pthread_mutex_t lock;
    pthread_t thread;
    int started;
    volatile int cancel;
    float poster;
    char *values[KeyCount];
} Uploader;

static void set_value(Uploader *u, int key, const char *value) {
    if (key < 0 || key >= KeyCount) return;
    pthread_mutex_lock(&u->lock);
    free(u->values[key]);
    u->values[key] = value ? strdup(value) : NULL;
    pthread_mutex_unlock(&u->lock);
}

/* A copy of the value, to be freed; NULL when the key is unset. */
static char *copy_value(Uploader *u, int key) {
    char *value = NULL;
    if (key < 0 || key >= KeyCount) return NULL;
    pthread_mutex_lock(&u->lock);
    if (u->values[key]) value = strdup(u->values[key]);
    pthread_mutex_unlock(&u->lock);
    return value;
}

static long long number_value(Uploader *u, int key) {
    char *value = copy_value(u, key);
    long long n = value ? atoll(value) : 0;
    free(value);
    return n;
}

/* Ends the upload: its log, then the log line and the notification to Java. */
static void finish(Uploader *u, JNIEnv *env, int what, long long code, long long size) {
    static const char *results[] = { "complete", "", "fail", "", "stop" };
    char log[1024];
    char *host = copy_value(u, KeyIsVideoUploadDomain);
    snprintf(log, sizeof log, "{\"host\":\"%s\",\"file_size\":%lld,\"result\":\"%s\",\"error_code\":%lld}",
             host ? host : "", size, results[what], code);
    free(host);
    set_value(u, KeyIsGetLog, log);
    jstring jlog = (*env)->NewStringUTF(env, log);
    (*env)->CallVoidMethod(env, u->uploader, u->onLogInfo, what, (jint)code, jlog);
    (*env)->DeleteLocalRef(env, jlog);
    if (what != MsgIsStop)
        (*env)->CallVoidMethod(env, u->uploader, u->onNotify, what, (jlong)(what == MsgIsFail ? code : 100), 0);
}

static void *upload(void *arg) {
    Uploader *u = arg;
    JNIEnv *env;
    (*u->vm)->AttachCurrentThread(u->vm, (void **)&env, NULL);
    char *path = copy_value(u, KeyIsPathName);
    FILE *file = path ? fopen(path, "rb") : NULL;
    free(path);
    char *apply = copy_value(u, KeyIsApplyAuth), *access = copy_value(u, KeyIsAccessKey);
    int authorised = apply || access;
    free(apply);
    free(access);
    if (!file || !authorised) {
        finish(u, env, MsgIsFail, file ? ErrNoCredentials : ErrFileOpen, 0);
    } else {
        long long slice = number_value(u, KeyIsSliceSize), size, done = 0;
        if (slice <= 0) slice = DefaultSliceSize;
        fseek(file, 0, SEEK_END);
        size = ftell(file);
        rewind(file);
        char *buffer = malloc(slice);
        unsigned long long digest = 14695981039346656037ULL; /* FNV-1a */
        size_t n;
        while (!u->cancel && (n = fread(buffer, 1, slice, file)) > 0) {
            for (size_t i = 0; i < n; i++) digest = (digest ^ (unsigned char)buffer[i]) * 1099511628211ULL;
            done += n;
            usleep(20000); /* a slice's transfer takes time */
            if (!u->cancel)
                (*env)->CallVoidMethod(env, u->uploader, u->onNotify, MsgIsUpdateProgress, (jlong)(done * 100 / size), 0);
        }
        free(buffer);
        if (u->cancel) {
            finish(u, env, MsgIsStop, ErrStopped, size);
        } else {
            char value[512], *space = copy_value(u, KeyIsSpace);
            snprintf(value, sizeof value, "v%016llx", digest);
            set_value(u, KeyIsGetVideoId, value);
            snprintf(value, sizeof value, "%s/%016llx", space ? space : "tos", digest);
            set_value(u, KeyIsGetTosKey, value);
            free(space);
            snprintf(value, sizeof value, "{\"FileSize\":%lld}", size);
            set_value(u, KeyIsMediaInfo, value);
            if (number_value(u, KeyIsProcessActionTypeTop) & ProcessActionSnapshot) {
                snprintf(value, sizeof value, "v%016llx/snapshot_%.3f.jpg", digest, u->poster);
                set_value(u, KeyIsGetCoverUrI, value);
            }
            finish(u, env, MsgIsComplete, 0, size);
        }
    }
    if (file) fclose(file);
    (*u->vm)->DetachCurrentThread(u->vm);
    return NULL;
}

/* Cancels a running upload and waits for its thread. */
static void halt(Uploader *u) {
    if (u->started) {
        u->cancel = 1;
        pthread_join(u->thread, NULL);
        u->started = 0;
    }
}

JNIEXPORT jlong JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1create(JNIEnv *env, jobject self, jint useTouTiao, jint aid) {
    Uploader *u = calloc(1, sizeof *u);
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->GetJavaVM(env, &u->vm);
    u->uploader = (*env)->NewGlobalRef(env, self);
    u->onNotify = (*env)->GetMethodID(env, cls, "onNotify", "(IJI)V");
    u->onLogInfo = (*env)->GetMethodID(env, cls, "onLogInfo", "(IILjava/lang/String;)V");
    pthread_mutex_init(&u->lock, NULL);
    return (jlong)(intptr_t)u;
}

JNIEXPORT void JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1setStringValue(JNIEnv *env, jclass cls, jlong handle, jint key, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    set_value((Uploader *)(intptr_t)handle, key, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT jstring JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1getStringValue(JNIEnv *env, jclass cls, jlong handle, jint key) {
    char *value = copy_value((Uploader *)(intptr_t)handle, key);
    jstring result = (*env)->NewStringUTF(env, value ? value : "");
    free(value);
    return result;
}

JNIEXPORT void JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1setPoster(JNIEnv *env, jclass cls, jlong handle, jfloat time) {
    ((Uploader *)(intptr_t)handle)->poster = time;
}

JNIEXPORT void JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1setInt64Value(JNIEnv *env, jclass cls, jlong handle, jint key, jlong value) {
    char text[32];
    snprintf(text, sizeof text, "%lld", (long long)value);
    set_value((Uploader *)(intptr_t)handle, key, text);
}

JNIEXPORT void JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1setIntValue(JNIEnv *env, jclass cls, jlong handle, jint key, jint value) {
    Java_com_ss_ttuploader_TTVideoUploaderTop__1setInt64Value(env, cls, handle, key, value);
}

JNIEXPORT void JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1start(JNIEnv *env, jclass cls, jlong handle) {
    Uploader *u = (Uploader *)(intptr_t)handle;
    static const int results[] = { KeyIsGetVideoId, KeyIsGetCoverUrI, KeyIsGetTosKey, KeyIsMediaInfo, KeyIsGetLog };
    halt(u);
    for (size_t i = 0; i < sizeof results / sizeof *results; i++)
        set_value(u, results[i], NULL); /* a new upload has no results yet */
    u->cancel = 0;
    u->started = pthread_create(&u->thread, NULL, upload, u) == 0;
}

JNIEXPORT jstring JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1stop(JNIEnv *env, jclass cls, jlong handle) {
    halt((Uploader *)(intptr_t)handle);
    return Java_com_ss_ttuploader_TTVideoUploaderTop__1getStringValue(env, cls, handle, KeyIsGetLog);
}

JNIEXPORT void JNICALL Java_com_ss_ttuploader_TTVideoUploaderTop__1close(JNIEnv *env, jclass cls, jlong handle) {
    Uploader *u = (Uploader *)(intptr_t)handle;
    halt(u);
    for (int key = 0; key < KeyCount; key++) free(u->values[key]);
    (*env)->DeleteGlobalRef(env, u->uploader);
    pthread_mutex_destroy(&u->lock);
    free(u);
}
