// Stand-in for the RTC SDK's platform events, which the first commit lacks.
package com.qiniu.droid.rtc.qos

open class PlatformEvent {
    enum class PlatformEventType { APIFired }

    class EventAPIFired(val api: API, val json: String) : PlatformEvent() {
        enum class API { SetAudioRouteToSpeakerphone, SetAudioScene, SetLogFileEnabled, SetLogFileMaxCount, SetSpeakerphoneMuted }

        override fun toString() = "$api $json"
    }
}
