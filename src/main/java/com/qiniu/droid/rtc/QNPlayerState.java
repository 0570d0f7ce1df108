/*
 * Maps native integer codes to player states by ordinal; the constant order must match the native
 * side.
 */
package com.qiniu.droid.rtc;

import org.qnwebrtc.CalledByNative;

/**
 * 播放器状态枚举
 */
public enum QNPlayerState {
    /**
     * 空闲状态
     */
    IDLE,

    /**
     * 准备状态
     */
    PREPARE,

    /**
     * 正在播放
     */
    PLAYING,

    /**
     * 暂停状态
     */
    PAUSE;

    @CalledByNative("QNPlayerState")
    public static QNPlayerState fromNativeIndex(int nativeIndex) {
        // Indexes outside 0 to 3 throw ArrayIndexOutOfBoundsException.
        return values()[nativeIndex];
    }
}
