/*
 * Maps native integer codes to events by ordinal, so the declared order must match the native
 * numbering.
 */
package com.qiniu.droid.rtc;

import org.qnwebrtc.CalledByNative;

/**
 * 播放器事件
 */
public enum QNPlayerEvent {
    /**
     * 无
     */
    NONE,

    /**
     * 解码后第一次渲染帧
     */
    FIRST_RENDER,

    /**
     * 打开文件失败
     */
    OPEN_FILE_FAILED,

    /**
     * 解码数据失败
     */
    DECODER_FAILED;

    @CalledByNative("QNPlayerEvent")
    public static QNPlayerEvent fromNativeIndex(int nativeIndex) {
        // An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return values()[nativeIndex];
    }
}
