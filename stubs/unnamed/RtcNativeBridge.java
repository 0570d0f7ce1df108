// Stand-in for the RTC SDK's native engine, which can't be had here. Create calls return live
// objects made from their config and listener; settings are written to the log; the
// media recorder's native side is the small C library in stubs/native.
package unnamed;

import android.content.Context;
import android.util.Log;

import com.qiniu.droid.rtc.*;

public final class RtcNativeBridge {
    private static final String TAG = "RtcNativeBridge";

    static {
        System.loadLibrary("qnrtc");
    }

    private RtcNativeBridge() {
    }

    private static void logSetting(String name, Object value) {
        Log.i(TAG, name + " = " + value);
    }

    /**
     * The context and listener are ignored, so the listener passed to init never hears from this
     * stub, whereas the SDK reports events such as audio route changes to it.
     */
    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener listener) {
        logSetting("setting", setting);
    }

    public static void deinit() {
        Log.i(TAG, "deinit");
    }

    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        return new QNRTCClient(config, listener);
    }

    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return new QNCameraVideoTrack(config);
    }

    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return new QNMicrophoneAudioTrack(config);
    }

    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return new QNCustomVideoTrack(config);
    }

    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return new QNCustomAudioTrack(config);
    }

    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return new QNScreenVideoTrack(config);
    }

    public static QNMediaPlayer createMediaPlayer() {
        return new QNMediaPlayer();
    }

    public static QNCDNStreamingClient createCDNStreamingClient() {
        return new QNCDNStreamingClient();
    }

    public static QNMediaRecorder createMediaRecorder() {
        return new QNMediaRecorder(nativeCreateMediaRecorder());
    }

    public static QNAudioSourceMixer createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        return new QNAudioSourceMixer(listener);
    }

    public static QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        return new QNAudioEffectMixer(listener);
    }

    public static QNAudioMusicMixer createAudioMusicMixer(String localFilePath, QNAudioMusicMixerListener listener) {
        return new QNAudioMusicMixer(localFilePath, listener);
    }

    public static void setAudioRouteToSpeakerphone(boolean enabled) {
        logSetting("audio_route_to_speakerphone", enabled);
    }

    public static void setAudioScene(QNAudioScene scene) {
        logSetting("audio_scene", scene);
    }

    public static void setLogConfig(QNLogConfig config) {
        logSetting("log_config", config);
    }

    public static void setLogFileEnabled(boolean enabled) {
        logSetting("log_file_enabled", enabled);
    }

    public static void setLogFileMaxCount(int maxCount) {
        logSetting("log_file_max_count", maxCount);
    }

    public static void setLogFileEnabled(boolean enabled, String pathPrefix) {
        logSetting("log_file_enabled", enabled);
        logSetting("log_file_path_prefix", pathPrefix);
    }

    public static void setSpeakerphoneMuted(boolean mute) {
        logSetting("speakerphone_muted", mute);
    }

    /** The stand-in has no log server: the upload answers at once, with code 0. */
    public static void uploadLog(String taskId, QNUploadLogResultCallback callback) {
        Log.i(TAG, "uploadLog " + taskId);
        callback.onUploadLogResult(taskId, 0);
    }

    private static native long nativeCreateMediaRecorder();
}
