// Stand-in for the RTC SDK's player, CDN streaming, audio mixing, log and recorder types, which
// the first commit lacks: objects that keep what they are made from and do no media work.
package com.qiniu.droid.rtc

import org.qnwebrtc.CalledByNative

class QNMediaPlayer

class QNCDNStreamingClient

interface QNAudioSourceMixerListener

class QNAudioSourceMixer(val listener: QNAudioSourceMixerListener)

interface QNAudioEffectMixerListener

class QNAudioEffectMixer(val listener: QNAudioEffectMixerListener)

interface QNAudioMusicMixerListener

class QNAudioMusicMixer(val filePath: String?, val listener: QNAudioMusicMixerListener)

enum class QNAudioScene { DEFAULT, VOICE_CHAT, SOUND_EQUALIZE }

class QNLogConfig

fun interface QNUploadLogResultCallback {
    fun onUploadLogResult(taskId: String?, code: Int)
}

interface QNMediaRecorderListener {
    fun onRecordStateChanged(state: QNMediaRecorderState, errorCode: Int)
    fun onRecordInfoUpdated(recordInfo: QNMediaRecordInfo)
}

enum class QNMediaRecorderState { RECORDING, STOPPED }

class QNMediaRecordInfo @CalledByNative constructor(val filePath: String, val duration: Long)
