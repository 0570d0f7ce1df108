/*
 * Calls QNRTC's entry points once each under Robolectric and prints every result, with QNRTC.init
 * before any create call and QNRTC.deinit after the last use. It makes a client and one track of
 * each kind, then applies the inputs as settings. The microphone and camera tracks go to a media
 * recorder, which is started, given 500 ms of main-looper work, stopped and destroyed. The
 * recorder is then started again, so the output shows what it answers after destroy.
 */
package start

import com.qiniu.droid.rtc.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Calls the RTC SDK's jobs through QNRTC on the inputs in -Dinputs (key=value, space between):
 * tag, scene, speakerphone, mute, maxCount, logPrefix, music, taskId, record (a file path). Prints
 * what each call gives back; the SDK's log (settings, platform events) shows as it is written.
 */
@RunWith(RobolectricTestRunner::class)
class RtcExample {
    @Test
    fun run() {
        // The property splits at each single space, then each piece at its first '='. Pieces
        // without '=' are dropped and a repeated key keeps its last value, so "tag=a x mute=true"
        // gives tag=a, mute=true.
        val input = System.getProperty("inputs", "").split(" ").filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }
        val tag = input["tag"]
        // Set before QNRTC.init, so the log lines that init writes are printed too.
        ShadowLog.stream = System.out
        QNRTC.init(RuntimeEnvironment.getApplication(), QNRTCSetting(), object : QNRTCEventListener {})
        val client = QNRTC.createClient(object : QNClientEventListener {})
        println("createClient: ${client.config.mode} ${client.config.role}")
        val camera = QNRTC.createCameraVideoTrack(QNCameraVideoTrackConfig(tag))
        val microphone = QNRTC.createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig(tag))
        for (track in listOf(camera, microphone, QNRTC.createCustomVideoTrack(QNCustomVideoTrackConfig(tag)),
                QNRTC.createCustomAudioTrack(QNCustomAudioTrackConfig(tag)), QNRTC.createScreenVideoTrack(QNScreenVideoTrackConfig(tag)))) {
            println("create track: ${track.javaClass.simpleName} tag ${track.tag}")
        }
        println("createMediaPlayer: ${QNRTC.createMediaPlayer()}")
        println("createCDNStreamingClient: ${QNRTC.createCDNStreamingClient()}")
        println("createAudioSourceMixer: ${QNRTC.createAudioSourceMixer(object : QNAudioSourceMixerListener {})}")
        println("createAudioEffectMixer: ${QNRTC.createAudioEffectMixer(object : QNAudioEffectMixerListener {})}")
        println("createAudioMusicMixer: file ${QNRTC.createAudioMusicMixer(input["music"], object : QNAudioMusicMixerListener {}).filePath}")
        // A missing key gives false, so speakerphone and mute default to off.
        QNRTC.setAudioRouteToSpeakerphone(input["speakerphone"].toBoolean())
        // The scene must be an exact enum name such as VOICE_CHAT, else valueOf throws; with no
        // scene, null is passed.
        QNRTC.setAudioScene(input["scene"]?.let { QNAudioScene.valueOf(it) })
        QNRTC.setLogConfig(QNLogConfig())
        QNRTC.setLogFileEnabled(true)
        // Defaults to 3; a non-numeric value throws NumberFormatException.
        QNRTC.setLogFileMaxCount(input["maxCount"]?.toInt() ?: 3)
        QNRTC.setLogFileEnabled(true, input["logPrefix"])
        QNRTC.setSpeakerphoneMuted(input["mute"].toBoolean())
        QNRTC.uploadLog(input["taskId"]) { taskId, code -> println("uploadLog answered: task $taskId code $code") }

        val recorder = QNRTC.createMediaRecorder()
        recorder.setMediaRecorderListener(object : QNMediaRecorderListener {
            override fun onRecordStateChanged(state: QNMediaRecorderState, errorCode: Int) =
                println("recorder state: $state ($errorCode)")

            override fun onRecordInfoUpdated(recordInfo: QNMediaRecordInfo) =
                println("recorder info: ${recordInfo.filePath}, ${recordInfo.duration} ms")
        })
        println("startRecording: ${recorder.startRecording(QNMediaRecorderConfig(input["record"], microphone, camera))}")
        runMainFor(500)
        println("stopRecording: ${recorder.stopRecording()}")
        runMainFor(100)
        recorder.destroy()
        println("after destroy, startRecording: ${recorder.startRecording(QNMediaRecorderConfig(input["record"], microphone))}")
        QNRTC.deinit()
    }
}
