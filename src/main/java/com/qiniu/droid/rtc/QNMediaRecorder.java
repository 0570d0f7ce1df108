/*
 * Wraps a native recorder handle so recording from local tracks can be started, stopped and
 * released from Java. The constructor registers this object with the native side as its listener.
 * Native events then arrive through onRecordInfoUpdated and onRecordStateChanged, are posted to
 * the main thread, and are forwarded to whatever listener is set at that moment. startRecording
 * and stopRecording pass the handle to native code, or return 21002 once the handle is zero.
 * destroy unregisters, frees and zeroes both handles, so calls made after it fail the handle
 * check.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import unnamed.LogUtil;

/**
 * 本地录制
 * 此接口可基于本地的音视频轨单独录制本地文件，本地音视频可选其一进行录制
 */
public class QNMediaRecorder implements QNMediaRecorderListener {

    public static final String TAG = "QNMediaRecorder";

    /**
     * Bound to the main looper, so native-side events reach the user listener on the main thread
     * rather than the calling thread.
     */
    public final Handler mMainHandler;
    public QNMediaRecorderListener mMediaRecorderListener;

    /**
     * Zero marks a released or invalid recorder; checkNativeHandle tests it before every native
     * call.
     */
    public long nativeRecorder;
    /**
     * Value returned at registration and kept only so destroy can pass it back to unregister.
     */
    public long nativeRecorderListener;

    public QNMediaRecorder(long nativeRecorder) {
        this.nativeRecorder = nativeRecorder;
        mMainHandler = new Handler(Looper.getMainLooper());
        // Passes this, so native events come back through this class's own listener methods.
        nativeRecorderListener = nativeSetMediaRecorderListener(nativeRecorder, this);
    }

    private boolean checkNativeHandle() {
        if (nativeRecorder == 0) {
            LogUtil.e(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }
        return true;
    }

    /**
     * 设置录制回调
     * 录制相关的事件会在主线程回调给该对象
     *
     * @param listener 回调对象
     */
    public void setMediaRecorderListener(QNMediaRecorderListener listener) {
        mMediaRecorderListener = listener;
    }

    /**
     * 开始录制
     *
     * @param config 配置
     * @return 结果错误码
     */
    public int startRecording(QNMediaRecorderConfig config) {
        if (checkNativeHandle()) {
            return nativeStartRecording(nativeRecorder, config);
        }

        // Returned without touching native code when the handle is zero, for example after
        // destroy.
        return 21002;
    }

    /**
     * 结束录制
     *
     * @return 结果错误码
     */
    public int stopRecording() {
        if (checkNativeHandle()) {
            return nativeStopRecording(nativeRecorder);
        }

        return 21002;
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (checkNativeHandle()) {
            // Unregistering needs the live handle, so it has to run before nativeDestroy and
            // before the fields are zeroed.
            nativeUnSetMediaRecorderListener(nativeRecorder, nativeRecorderListener);
            nativeDestroy(nativeRecorder);
            // With the handle zeroed, a second destroy does nothing, and start or stop return
            // 21002.
            nativeRecorder = 0;
            nativeRecorderListener = 0;
        }
    }

    @Override
    public void onRecordInfoUpdated(QNMediaRecordInfo recordInfo) {
        // post is asynchronous, so the native caller returns without waiting for user code.
        mMainHandler.post(() -> dispatchRecordInfo(recordInfo));
    }

    @Override
    public void onRecordStateChanged(QNMediaRecorderState state, int errorCode) {
        mMainHandler.post(() -> dispatchRecordState(state, errorCode));
    }

    private void dispatchRecordInfo(QNMediaRecordInfo recordInfo) {
        // Reading the field once means the null check and the call use the same listener even if
        // it is replaced meanwhile; with no listener set, the event is dropped.
        QNMediaRecorderListener listener = mMediaRecorderListener;
        if (listener != null) {
            listener.onRecordInfoUpdated(recordInfo);
        }
    }

    private void dispatchRecordState(QNMediaRecorderState state, int errorCode) {
        QNMediaRecorderListener listener = mMediaRecorderListener;
        if (listener != null) {
            listener.onRecordStateChanged(state, errorCode);
        }
    }

    public static native long nativeSetMediaRecorderListener(long nativeRecorder, QNMediaRecorderListener listener);

    public static native void nativeUnSetMediaRecorderListener(long nativeRecorder, long nativeRecorderListener);

    public static native int nativeStartRecording(long nativeRecorder, QNMediaRecorderConfig config);

    public static native int nativeStopRecording(long nativeRecorder);

    public static native void nativeDestroy(long nativeRecorder);
}
