/*
 * Publishes a text message as UTF-8 bytes with the given QoS and retain flag, and PublishListener
 * reports the result asynchronously.
 */
package com.calvetor.ewinparent

import android.util.Log
import org.eclipse.paho.client.mqttv3.MqttMessage

internal suspend fun publishTask(message: String, topic: String, qos: Int, retained: Boolean) {
    try {
        val mqttMessage = MqttMessage(message.toByteArray()).apply {
            this.qos = qos
            isRetained = retained
        }
        // If client is null, nothing is sent and nothing is reported. Only exceptions thrown by
        // this call reach the catch.
        client?.publish(topic, mqttMessage, null, PublishListener(topic, message, qos, retained))
    } catch (e: Exception) {
        val message = "发布消息异常: $topic - ${e.message}"
        Log.e("MQTT", message, e)
        errorCallback?.invoke(message)
    }
}
