// Stand-in for the RTC SDK's native reporting: each platform event is written to the log.
package com.qiniu.droid.rtc.core

import android.util.Log
import com.qiniu.droid.rtc.qos.PlatformEvent

object QNRTCNative {
    @JvmStatic
    fun reportPlatformEvent(type: PlatformEvent.PlatformEventType, event: PlatformEvent) {
        Log.i("QNRTCNative", "$type $event")
    }
}
