package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;

import unnamed.JsonUtil;
import unnamed.RtcNativeBridge;
import unnamed.LogUtil;

/**
 * 使用 SDK 之前需要调用 SDK 的静态函数 QNRTC.init，传入上下文以及全局事件监听
 *
 * 可选配置项：QNRTCSetting
 */

public class QNRTC {
    public static final String TAG = "QNRTC";

    /**
     * 初始化 RTC 库
     *
     * @param context  上下文
     * @param listener 全局事件监听
     */

    public static void init(Context context,
                            QNRTCEventListener listener) {
        // Passes a null setting, so whatever defaults apply are left to RtcNativeBridge.init.
        init(context, null, listener);
    }

    /**
     * 初始化 RTC 库
     *
     * @param context   上下文
     * @param rtcSetting   全局配置项目
     * @param listener  全局事件监听
     */

    public static void init(Context context,
                            QNRTCSetting rtcSetting,
                            QNRTCEventListener listener) {
        // This class holds no state of its own; SDK-wide setup and every call below go through
        // RtcNativeBridge.
        RtcNativeBridge.init(context, rtcSetting, listener);
    }

    /**
     * 释放 RTC 库
     */

    public static void deinit() {
        RtcNativeBridge.deinit();
    }

    /**
     * 创建 RTCClient ，用于加入房间。
     * 使用 RTC 模式、主播角色的默认配置。
     *
     * @param clientEventListener client 的事件监听
     * @return client 实例
     */

    public static QNRTCClient createClient(QNClientEventListener clientEventListener) {
        // Default client is RTC mode with the BROADCASTER role, the same as passing that config to
        // the two-argument overload.
        return createClient(new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER), clientEventListener);
    }

    /**
     * 创建 RTCClient ，用于加入房间。
     *
     * @param clientConfig        构造 client 时的配置参数
     * @param clientEventListener client 的事件监听
     * @return client 实例
     */

    public static QNRTCClient createClient(QNRTCClientConfig clientConfig, QNClientEventListener clientEventListener) {
        // The config and listener are forwarded as given; no null check happens in this class.
        return RtcNativeBridge.createClient(clientConfig, clientEventListener);
    }

    /**
     * 创建默认配置的摄像头视频 Track
     *
     * @return QNCameraVideoTrack 对象
     */

    public static QNCameraVideoTrack createCameraVideoTrack() {
        // Each no-argument creator builds a fresh default config and delegates to its config
        // overload, so defaults live in the config classes.
        return createCameraVideoTrack(new QNCameraVideoTrackConfig());
    }

    /**
     * 创建自定义配置的摄像头视频 Track
     *
     * @param config 自定义配置的摄像头视频 Track 配置
     * @return QNCameraVideoTrack 对象
     */

    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return RtcNativeBridge.createCameraVideoTrack(config);
    }

    /**
     * 创建默认配置的麦克风音频 Track
     *
     * @return QNMicrophoneAudioTrack 对象
     */

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack() {
        return createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
    }

    /**
     * 创建自定义配置的麦克风音频 Track
     *
     * @param config 自定义配置的麦克风音频 Track 配置
     * @return QNMicrophoneAudioTrack 对象
     */

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return RtcNativeBridge.createMicrophoneAudioTrack(config);
    }


    /**
     * 创建默认配置的自定义视频 Track
     *
     * @return QNCustomVideoTrack 对象
     */

    public static QNCustomVideoTrack createCustomVideoTrack() {
        return createCustomVideoTrack(new QNCustomVideoTrackConfig());
    }

    /**
     * 创建自定义配置的自定义视频 Track
     *
     * @param config 自定义配置的自定义视频 Track 配置
     * @return QNCustomVideoTrack 对象
     */

    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return RtcNativeBridge.createCustomVideoTrack(config);
    }


    /**
     * 创建默认配置的自定义音频 Track
     *
     * @return QNCustomAudioTrack 对象
     */

    public static QNCustomAudioTrack createCustomAudioTrack() {
        return createCustomAudioTrack(new QNCustomAudioTrackConfig());
    }

    /**
     * 创建自定义配置的自定义音频 Track
     *
     * @param config 自定义配置的自定义音频 Track 配置
     * @return QNCustomAudioTrack 对象
     */

    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return RtcNativeBridge.createCustomAudioTrack(config);
    }

    /**
     * 创建默认配置的屏幕录制视频 Track
     *
     * @return QNScreenVideoTrack 对象
     */

    public static QNScreenVideoTrack createScreenVideoTrack() {
        return createScreenVideoTrack(new QNScreenVideoTrackConfig());
    }

    /**
     * 创建自定义配置的屏幕录制视频 Track
     *
     * @param config 自定义配置的屏幕录制 Track 配置
     * @return QNScreenVideoTrack 对象
     */

    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return RtcNativeBridge.createScreenVideoTrack(config);
    }

    /**
     * 创建 QNMediaPlayer 实例
     *
     * @return QNMediaPlayer 实例
     */
    
    public static QNMediaPlayer createMediaPlayer() {
        return RtcNativeBridge.createMediaPlayer();
    }

    /**
     * 创建 QNCDNStreamingClient 实例
     *
     * @return QNCDNStreamingClient 实例
     */
    
    public static QNCDNStreamingClient createCDNStreamingClient() {
        return RtcNativeBridge.createCDNStreamingClient();
    }
    /**
     * 本地录制
     * 此接口可基于本地的音视频轨单独录制本地文件，本地音视频可选其一进行录制
     * @return 本地录制实例
     */
    
    public static QNMediaRecorder createMediaRecorder() {
        // The returned recorder holds a native handle that QNMediaRecorder frees only in
        // destroy().
        return RtcNativeBridge.createMediaRecorder();
    }

    /**
     * 创建 QNAudioSourceMixer 实例
     *
     * @param listener     监听
     * @return QNAudioSourceMixer 实例
     */
    
    public static QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        return RtcNativeBridge.createAudioSourceMixer(listener);
    }

    /**
     * 创建 QNAudioEffectMixer 实例
     *
     * @param listener     监听
     * @return QNAudioEffectMixer 实例
     */
    
    public static QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        return RtcNativeBridge.createAudioEffectMixer(listener);
    }

    /**
     * 创建 QNAudioMusicMixer 实例
     *
     * @param localFilePath 本地文件路径
     * @param listener 音频文件播放状态监听
     * @return QNAudioMusicMixer 实例
     */
    
    public static QNAudioMusicMixer createAudioMusicMixer(String localFilePath, QNAudioMusicMixerListener listener) {
        // The file path is forwarded unchecked; a null or missing file is left to the bridge.
        return RtcNativeBridge.createAudioMusicMixer(localFilePath, listener);
    }

    /**
     * 设置音频播放设备
     *
     * @param enabled YES： 免提扬声器 ， NO：听筒
     */
    
    public static void setAudioRouteToSpeakerphone(boolean enabled) {
        RtcNativeBridge.setAudioRouteToSpeakerphone(enabled);
        // The call is applied first, then reported as an APIFired platform event whose JSON
        // carries the argument, e.g. {"audio_route_to_speakerphone":true}.
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "audio_route_to_speakerphone", enabled);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioRouteToSpeakerphone, jsonObject.toString()));
    }

    /**
     * 设置音频场景
     * 为 null 时只记录错误日志
     *
     * @param scene 音频场景枚举，参见 QNAudioScene
     */
    
    public static void setAudioScene(QNAudioScene scene) {
        // A null scene is not forwarded to the bridge, but the event below is still reported.
        if (scene != null) {
            RtcNativeBridge.setAudioScene(scene);
        } else {
            LogUtil.e(TAG, "QNAudioScene is null!");
        }
        JSONObject jsonObject = new JSONObject();
        // Maps the three known scenes to labels; any other value, including null, is reported as
        // "null", e.g. {"audio_scene":"VoiceChat"}.
        JsonUtil.put(jsonObject, "audio_scene", scene == QNAudioScene.DEFAULT ? "Default" : scene == QNAudioScene.VOICE_CHAT ? "VoiceChat" : scene == QNAudioScene.SOUND_EQUALIZE ? "SoundEqualize" : "null");
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioScene, jsonObject.toString()));
    }

    /**
     * 设置日志配置
     *
     * @param config 配置
     */
    
    public static void setLogConfig(QNLogConfig config) {
        // Unlike the other setters here, no platform event is reported for this call.
        RtcNativeBridge.setLogConfig(config);
    }

    /**
     * 设置是否写入日志文件
     *
     * @param enabled 是否写入日志文件
     * @deprecated 已废弃
     */
    @Deprecated
    
    public static void setLogFileEnabled(boolean enabled) {
        // Deprecated setters still take effect and are still reported.
        RtcNativeBridge.setLogFileEnabled(enabled);
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "enabled", enabled);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, jsonObject.toString()));
    }

    /**
     * 设置 SDK 本地日志文件最大数量
     *
     * @param maxCount 日志文件数量
     * @deprecated 已废弃
     */
    @Deprecated
    
    public static void setLogFileMaxCount(int maxCount) {
        RtcNativeBridge.setLogFileMaxCount(maxCount);
        JSONObject jsonObject = new JSONObject();
        // For maxCount 5 the payload is {"max_count":5}; the value is not range-checked here.
        JsonUtil.put(jsonObject, "max_count", maxCount);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileMaxCount, jsonObject.toString()));
    }

    /**
     * 设置是否写入日志文件以及日志文件保存路径前缀
     *
     * @param enabled    是否写入本地
     * @param pathPrefix 日志文件保存地址前缀
     * @deprecated 已废弃
     */
    @Deprecated
    
    public static void setLogFileEnabled(boolean enabled, String pathPrefix) {
        RtcNativeBridge.setLogFileEnabled(enabled, pathPrefix);
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "enabled", enabled);
        // Reported under the same SetLogFileEnabled API as the one-argument overload; only the
        // extra path_prefix key tells them apart.
        JsonUtil.put(jsonObject, "path_prefix", pathPrefix);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, jsonObject.toString()));
    }

    /**
     * 设置是否静音扬声器
     *
     * @param mute YES： 静音 ， NO：不静音
     */
    
    public static void setSpeakerphoneMuted(boolean mute) {
        RtcNativeBridge.setSpeakerphoneMuted(mute);
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "mute", mute);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetSpeakerphoneMuted, jsonObject.toString()));
    }

    /**
     * 上传日志
     *
     * @param callback 日志上传完毕回调
     */
    
    public static void uploadLog(QNUploadLogResultCallback callback) {
        // A null task ID is passed to the bridge unchanged.
        uploadLog(null, callback);
    }

    /**
     * 上传本地日志文件
     *
     * @param taskId   任务 ID，用于标记本次上传日志
     * @param callback 日志上传完毕回调
     */
    
    public static void uploadLog(String taskId, QNUploadLogResultCallback callback) {
        RtcNativeBridge.uploadLog(taskId, callback);
    }

}
