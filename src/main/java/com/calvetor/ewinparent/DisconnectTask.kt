/*
 * Sets the status to DISCONNECTED before disconnecting, so it changes even when client is null or
 * disconnect throws; failures are only logged.
 */
package com.calvetor.ewinparent

import android.util.Log

internal suspend fun disconnectTask() {
    try {
        updateConnectionStatus(ConnectionStatus.DISCONNECTED)
        client?.disconnect()
        Log.d("MQTT", "MQTT 已断开")
    } catch (e: Exception) {
        Log.e("MQTT", "断开异常: ${e.message}")
    }
}
