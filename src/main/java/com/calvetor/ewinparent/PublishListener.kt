package com.calvetor.ewinparent

import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttToken

/**
 * Receives the asynchronous result of one publish and keeps its topic, text, QoS and retain flag
 * only to describe it in logs. A success is logged, and a failure is logged and passed to
 * errorCallback.
 */
class PublishListener(private val topic: String, private val message: String, private val qos: Int, private val retained: Boolean) :
    IMqttActionListener {
    override fun onSuccess(asyncActionToken: IMqttToken?) {
        Log.d("MQTT", "发布消息成功: $topic --> $message (QoS: $qos, Retained: $retained)")
    }

    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
        val message = "发布消息失败: $topic - ${exception?.message}"
        Log.e("MQTT", message, exception)
        errorCallback?.invoke(message)
    }
}
