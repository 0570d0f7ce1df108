package com.calvetor.ewinparent

import io.flutter.embedding.engine.DartExecutor
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.LocalServers
import start.runMainFor
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MqttServiceTest {
    private lateinit var dart: DartExecutor

    @Before
    fun launch() {
        LocalServers.backend
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
    }

    private fun call(method: String, vararg arguments: Pair<String, Any>) =
        assertEquals("success null", dart.call("com.calvetor.ewinparent/native", method, mapOf(*arguments)))

    private fun awaitReceived(method: String, arguments: Any?) {
        runMainFor(10_000) { dart.received.any { it.method == method && it.arguments == arguments } }
        assertTrue("$method $arguments not in ${dart.received}", dart.received.any { it.method == method && it.arguments == arguments })
    }

    @Test
    fun dartSideConnectsSubscribesPublishesAndDisconnects() {
        val other = MqttClient("tcp://localhost:${LocalServers.brokerPort}", "other", MemoryPersistence())
        other.connect()
        val toOther = ArrayBlockingQueue<String>(1)
        other.subscribe("from/parent") { _, message -> toOther.add(message.toString()) }

        call("connect", "uid" to "kid-1")
        awaitReceived("mqtt_status", "CONNECTING")
        awaitReceived("mqtt_status", "CONNECTED")
        call("subscribe", "topic" to "to/parent", "qos" to 1)
        runMainFor(500)
        other.publish("to/parent", MqttMessage("hello".toByteArray()))
        awaitReceived("mqtt_message", mapOf("topic" to "to/parent", "message" to "hello"))
        call("publish", "topic" to "from/parent", "message" to "hi")
        assertEquals("hi", toOther.poll(10, TimeUnit.SECONDS))
        call("disconnect")
        awaitReceived("mqtt_status", "DISCONNECTED")
        other.disconnect()
    }

    @Test
    fun droppedConnectionComesBackWithItsSubscriptions() {
        call("connect", "uid" to "kid-2")
        awaitReceived("mqtt_status", "CONNECTED")
        call("subscribe", "topic" to "to/parent", "qos" to 1)
        runMainFor(500)
        dart.received.clear()
        assertTrue(LocalServers.broker.disconnectClient("parent-kid-2"))
        awaitReceived("mqtt_status", "DISCONNECTED")
        awaitReceived("mqtt_status", "CONNECTED")
        runMainFor(500)
        val other = MqttClient("tcp://localhost:${LocalServers.brokerPort}", "other", MemoryPersistence())
        other.connect()
        other.publish("to/parent", MqttMessage("again".toByteArray()))
        awaitReceived("mqtt_message", mapOf("topic" to "to/parent", "message" to "again"))
        dart.received.clear()
        call("disconnect")
        awaitReceived("mqtt_status", "DISCONNECTED")
        other.disconnect()
    }

    @Test
    fun callsWhileNotConnectedReportTheStatus() {
        call("publish", "topic" to "t", "message" to "m")
        call("subscribe", "topic" to "t")
        call("unsubscribe", "topic" to "t")
        runMainFor(500)
        val errors = dart.received.filter { it.method == "mqtt_error" }.map { it.arguments.toString() }
        assertEquals(3, errors.size)
        val status = MqttService.getConnectionStatus()
        assertTrue(status != MqttService.ConnectionStatus.CONNECTED)
        assertTrue(errors.toString(), errors.all { "当前状态: $status" in it })
    }

    @Test
    fun failingBackendOrRefusingBrokerEndsInError() {
        LocalServers.backend.stop()
        call("connect", "uid" to "kid-1")
        awaitReceived("mqtt_status", "ERROR")
        LocalServers.backend.start(URI(BuildConfig.BASE_URL).port)

        dart.received.clear()
        val brokerPort = LocalServers.backend.brokerPort
        LocalServers.backend.brokerPort = ServerSocket(0).use { it.localPort }
        try {
            call("connect", "uid" to "kid-1")
            awaitReceived("mqtt_status", "CONNECTING")
            awaitReceived("mqtt_status", "ERROR")
        } finally {
            LocalServers.backend.brokerPort = brokerPort
        }
    }
}
