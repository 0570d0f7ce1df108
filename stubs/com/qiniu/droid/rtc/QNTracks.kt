// Stand-in for the RTC SDK's local tracks and their configs, which the first commit lacks: no
// camera, microphone or screen capture; a track keeps the config it is made from.
package com.qiniu.droid.rtc

open class QNTrackConfig(val tag: String?)

class QNCameraVideoTrackConfig @JvmOverloads constructor(tag: String? = null) : QNTrackConfig(tag)

class QNMicrophoneAudioTrackConfig @JvmOverloads constructor(tag: String? = null) : QNTrackConfig(tag)

class QNCustomVideoTrackConfig @JvmOverloads constructor(tag: String? = null) : QNTrackConfig(tag)

class QNCustomAudioTrackConfig @JvmOverloads constructor(tag: String? = null) : QNTrackConfig(tag)

class QNScreenVideoTrackConfig @JvmOverloads constructor(tag: String? = null) : QNTrackConfig(tag)

open class QNLocalTrack(val config: QNTrackConfig) {
    val tag: String? get() = config.tag
}

open class QNLocalAudioTrack(config: QNTrackConfig) : QNLocalTrack(config)

open class QNLocalVideoTrack(config: QNTrackConfig) : QNLocalTrack(config)

class QNCameraVideoTrack(config: QNCameraVideoTrackConfig) : QNLocalVideoTrack(config)

class QNMicrophoneAudioTrack(config: QNMicrophoneAudioTrackConfig) : QNLocalAudioTrack(config)

class QNCustomVideoTrack(config: QNCustomVideoTrackConfig) : QNLocalVideoTrack(config)

class QNCustomAudioTrack(config: QNCustomAudioTrackConfig) : QNLocalAudioTrack(config)

class QNScreenVideoTrack(config: QNScreenVideoTrackConfig) : QNLocalVideoTrack(config)
