package com.qiniu.droid.rtc

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import start.runMainFor

@RunWith(RobolectricTestRunner::class)
class QNRTCTest {
    private fun events() = ShadowLog.getLogsForTag("QNRTCNative").map { it.msg }

    @Test
    fun createCallsGiveObjectsMadeFromTheirConfig() {
        assertEquals("front", QNRTC.createCameraVideoTrack(QNCameraVideoTrackConfig("front")).tag)
        val client = QNRTC.createClient(object : QNClientEventListener {})
        assertEquals(listOf(QNClientMode.RTC, QNClientRole.BROADCASTER), listOf(client.config.mode, client.config.role))
    }

    @Test
    fun settingCallsReportTheirEvents() {
        QNRTC.setAudioScene(QNAudioScene.SOUND_EQUALIZE)
        QNRTC.setAudioScene(null)
        QNRTC.setAudioRouteToSpeakerphone(false)
        assertEquals(
            listOf(
                "APIFired SetAudioScene {\"audio_scene\":\"SoundEqualize\"}",
                "APIFired SetAudioScene {\"audio_scene\":\"null\"}",
                "APIFired SetAudioRouteToSpeakerphone {\"audio_route_to_speakerphone\":false}",
            ),
            events()
        )
        // null is not passed on to the engine
        assertEquals(1, ShadowLog.getLogsForTag("RtcNativeBridge").count { it.msg.startsWith("audio_scene") })
    }

    @Test
    fun recordingReachesTheListenerOnTheMainThread() {
        val seen = ArrayList<String>()
        val recorder = QNRTC.createMediaRecorder()
        recorder.setMediaRecorderListener(object : QNMediaRecorderListener {
            override fun onRecordStateChanged(state: QNMediaRecorderState, errorCode: Int) {
                seen += "$state ${Looper.myLooper() == Looper.getMainLooper()}"
            }

            override fun onRecordInfoUpdated(recordInfo: QNMediaRecordInfo) {
                seen += "${recordInfo.filePath} ${Looper.myLooper() == Looper.getMainLooper()}"
            }
        })
        val microphone = QNRTC.createMicrophoneAudioTrack()
        assertNotEquals(0L, recorder.nativeRecorder)
        assertEquals(0, recorder.startRecording(QNMediaRecorderConfig("/tmp/a.mp4", microphone)))
        assertEquals(0, recorder.stopRecording())
        assertTrue(seen.isEmpty()) // posted to the main thread
        runMainFor(0)
        assertEquals(listOf("RECORDING true", "STOPPED true", "/tmp/a.mp4 true"), seen)

        seen.clear()
        assertNotEquals(0, recorder.startRecording(QNMediaRecorderConfig("/tmp/a.mp4")))
        assertNotEquals(0, recorder.startRecording(QNMediaRecorderConfig(null, microphone)))
        runMainFor(0)
        assertTrue(seen.isEmpty())

        recorder.destroy()
        assertEquals(21002, recorder.startRecording(QNMediaRecorderConfig("/tmp/a.mp4", microphone)))
    }

    @Test
    fun playerTypesMapNativeIndexesByPosition() {
        assertEquals(QNPlayerState.PLAYING, QNPlayerState.fromNativeIndex(2))
        assertEquals(QNPlayerEvent.OPEN_FILE_FAILED, QNPlayerEvent.fromNativeIndex(2))
        assertTrue(runCatching { QNPlayerState.fromNativeIndex(4) }.exceptionOrNull() is ArrayIndexOutOfBoundsException)
    }
}
