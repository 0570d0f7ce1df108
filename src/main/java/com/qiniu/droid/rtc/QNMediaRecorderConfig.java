/*
 * Holds the output file path and the optional local audio and video tracks that native recording
 * code reads through the getters marked CalledByNative. The path is fixed at construction. Either
 * track may be null, and both can be replaced through the setters. The path-only constructor
 * leaves both tracks null.
 */
package com.qiniu.droid.rtc;

import org.qnwebrtc.CalledByNative;

/**
 * 本地录制配置
 * 可基于本地的音视频轨单独录制本地文件，本地音视频可选其一进行录制
 */
public class QNMediaRecorderConfig {
    /**
     * Final, so the path cannot change after construction; only the tracks can.
     */
    public final String mFilePath;
    public QNLocalAudioTrack mLocalAudioTrack;
    public QNLocalVideoTrack mLocalVideoTrack;

    /**
     * 本地录制配置
     *
     * @param filePath 本地文件路径
     */
    public QNMediaRecorderConfig(String filePath) {
        mFilePath = filePath;
    }

    /**
     * 本地录制配置
     *
     * @param filePath        本地文件路径
     * @param localAudioTrack 本地音频轨
     */
    public QNMediaRecorderConfig(String filePath, QNLocalAudioTrack localAudioTrack) {
        // Delegates with a null video track, giving an audio-only configuration.
        this(filePath, localAudioTrack, null);
    }

    /**
     * 本地录制配置
     *
     * @param filePath        本地文件路径
     * @param localAudioTrack 本地音频轨
     * @param localVideoTrack 本地视频轨
     */
    public QNMediaRecorderConfig(String filePath, QNLocalAudioTrack localAudioTrack, QNLocalVideoTrack localVideoTrack) {
        mFilePath = filePath;
        mLocalAudioTrack = localAudioTrack;
        mLocalVideoTrack = localVideoTrack;
    }

    @CalledByNative
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Replaces any track given to a constructor; null clears it.
     */
    public void setLocalAudioTrack(QNLocalAudioTrack localAudioTrack) {
        mLocalAudioTrack = localAudioTrack;
    }

    @CalledByNative
    public QNLocalAudioTrack getLocalAudioTrack() {
        return mLocalAudioTrack;
    }

    public void setLocalVideoTrack(QNLocalVideoTrack localVideoTrack) {
        mLocalVideoTrack = localVideoTrack;
    }

    @CalledByNative
    public QNLocalVideoTrack getLocalVideoTrack() {
        return mLocalVideoTrack;
    }
}
