package com.calvetor.ewinparent

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The launcher. The Flutter UI calls the native side through the method channel, and the native
 * side reports MQTT statuses, messages, errors and durations back through it.
 */
class MainActivity : FlutterActivity() {

    companion object {
        private const val CHANNEL = "com.calvetor.ewinparent/native"
        private val VIDEO_CHAT_EXTRAS = listOf("BASE_URL", "UID", "UTOKEN", "SN", "MSG_ID")

        private var methodChannel: MethodChannel? = null

        @JvmStatic
        fun getMethodChannel(): MethodChannel? = methodChannel
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        methodChannel = channel
        // MQTT callbacks come on the client's threads; the channel is used on the main thread.
        MqttService.setMessageCallback { topic, message ->
            runOnUiThread { channel.invokeMethod("mqtt_message", mapOf("topic" to topic, "message" to message)) }
        }
        MqttService.setErrorCallback { error ->
            runOnUiThread { channel.invokeMethod("mqtt_error", error) }
        }
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "connect" -> MqttService.connect(call.argument<String>("uid")!!, applicationContext)
                "disconnect" -> MqttService.disconnect()
                "subscribe" -> MqttService.subscribe(call.argument<String>("topic")!!, call.argument<Int>("qos") ?: 1)
                "unsubscribe" -> MqttService.unsubscribe(call.argument<String>("topic")!!)
                "publish" -> MqttService.publish(
                    call.argument<String>("topic")!!,
                    call.argument<String>("message")!!,
                    call.argument<Int>("qos") ?: 1,
                    call.argument<Boolean>("retained") ?: false
                )
                "openVideoChat" -> startActivity(Intent(this, VideoChatActivity::class.java).apply {
                    VIDEO_CHAT_EXTRAS.forEach { putExtra(it, call.argument<String>(it)) }
                })
                else -> {
                    result.notImplemented()
                    return@setMethodCallHandler
                }
            }
            result.success(null)
        }
    }
}
