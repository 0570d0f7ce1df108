/*
 * Stand-in for the RTC SDK's native media recorder, which can't be had here. It records nothing:
 * it keeps the listener that QNMediaRecorder registers, checks the config that start gets, and
 * reports the RECORDING and STOPPED states and the record info for the config's file path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

#define ERROR_INVALID_CONFIG 21003
#define ERROR_NOT_RECORDING 21004

typedef struct {
    jobject listener;
    jstring file_path; /* while recording */
    jlong started_ms;
} Recorder;

static Recorder *recorder(jlong handle) { return (Recorder *)(intptr_t)handle; }

static jlong now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static jobject call_getter(JNIEnv *env, jobject config, const char *name, const char *type) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config), name, type);
    return (*env)->CallObjectMethod(env, config, m);
}

static void report_state(JNIEnv *env, Recorder *r, const char *state) {
    if (r->listener == NULL) return;
    jclass states = (*env)->FindClass(env, "com/qiniu/droid/rtc/QNMediaRecorderState");
    jfieldID f = (*env)->GetStaticFieldID(env, states, state, "Lcom/qiniu/droid/rtc/QNMediaRecorderState;");
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, r->listener), "onRecordStateChanged",
                                      "(Lcom/qiniu/droid/rtc/QNMediaRecorderState;I)V");
    (*env)->CallVoidMethod(env, r->listener, m, (*env)->GetStaticObjectField(env, states, f), 0);
}

JNIEXPORT jlong JNICALL Java_unnamed_RtcNativeBridge_nativeCreateMediaRecorder(JNIEnv *env, jclass c) {
    return (jlong)(intptr_t)calloc(1, sizeof(Recorder));
}

JNIEXPORT jlong JNICALL Java_com_qiniu_droid_rtc_QNMediaRecorder_nativeSetMediaRecorderListener(
        JNIEnv *env, jclass c, jlong handle, jobject listener) {
    Recorder *r = recorder(handle);
    r->listener = (*env)->NewGlobalRef(env, listener);
    return (jlong)(intptr_t)r->listener;
}

JNIEXPORT void JNICALL Java_com_qiniu_droid_rtc_QNMediaRecorder_nativeUnSetMediaRecorderListener(
        JNIEnv *env, jclass c, jlong handle, jlong listener) {
    Recorder *r = recorder(handle);
    if ((jlong)(intptr_t)r->listener != listener) return;
    (*env)->DeleteGlobalRef(env, r->listener);
    r->listener = NULL;
}

/* One of audio and video is recorded: a config with neither track, or with no file path, is refused. */
JNIEXPORT jint JNICALL Java_com_qiniu_droid_rtc_QNMediaRecorder_nativeStartRecording(
        JNIEnv *env, jclass c, jlong handle, jobject config) {
    Recorder *r = recorder(handle);
    if (config == NULL) return ERROR_INVALID_CONFIG;
    jstring path = call_getter(env, config, "getFilePath", "()Ljava/lang/String;");
    jobject audio = call_getter(env, config, "getLocalAudioTrack", "()Lcom/qiniu/droid/rtc/QNLocalAudioTrack;");
    jobject video = call_getter(env, config, "getLocalVideoTrack", "()Lcom/qiniu/droid/rtc/QNLocalVideoTrack;");
    if (path == NULL || (*env)->GetStringLength(env, path) == 0 || (audio == NULL && video == NULL)) {
        return ERROR_INVALID_CONFIG;
    }
    if (r->file_path != NULL) (*env)->DeleteGlobalRef(env, r->file_path);
    r->file_path = (*env)->NewGlobalRef(env, path);
    r->started_ms = now_ms();
    report_state(env, r, "RECORDING");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_qiniu_droid_rtc_QNMediaRecorder_nativeStopRecording(
        JNIEnv *env, jclass c, jlong handle) {
    Recorder *r = recorder(handle);
    if (r->file_path == NULL) return ERROR_NOT_RECORDING;
    report_state(env, r, "STOPPED");
    if (r->listener != NULL) {
        jclass infos = (*env)->FindClass(env, "com/qiniu/droid/rtc/QNMediaRecordInfo");
        jmethodID init = (*env)->GetMethodID(env, infos, "<init>", "(Ljava/lang/String;J)V");
        jobject info = (*env)->NewObject(env, infos, init, r->file_path, now_ms() - r->started_ms);
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, r->listener), "onRecordInfoUpdated",
                                          "(Lcom/qiniu/droid/rtc/QNMediaRecordInfo;)V");
        (*env)->CallVoidMethod(env, r->listener, m, info);
    }
    (*env)->DeleteGlobalRef(env, r->file_path);
    r->file_path = NULL;
    return 0;
}

JNIEXPORT void JNICALL Java_com_qiniu_droid_rtc_QNMediaRecorder_nativeDestroy(JNIEnv *env, jclass c, jlong handle) {
    Recorder *r = recorder(handle);
    if (r->file_path != NULL) (*env)->DeleteGlobalRef(env, r->file_path);
    free(r);
}
