// Stand-in for the app's backend, a server that commands the child devices, on this machine.
// GET mqtt/config answers with the broker its settings name; POST video/call answers from the
// devices data file and, for a call it grants, has the device join the room on the RTC stand-in
// and publish its camera and screen, as the real backend commands the device; POST device/lock
// keeps the device's new lock state.
package backend

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig
import com.qiniu.droid.rtc.QNClientEventListener
import com.qiniu.droid.rtc.QNRTC
import com.qiniu.droid.rtc.QNRTCClient
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

class Backend(devicesFile: File, val brokerHost: String, var brokerPort: Int) {

    class Device(
        val online: Boolean = false,
        val busy: Boolean = false,
        val cameraOccupied: Boolean = false,
        var locked: Boolean = false,
        val roomStatus: String? = null,
    )

    private val gson = Gson()
    private val devices: Map<String, Device> =
        gson.fromJson(devicesFile.readText(), object : TypeToken<Map<String, Device>>() {}.type)
    private val deviceClients = HashMap<String, QNRTCClient>()
    private var server: HttpServer? = null

    fun start(port: Int) {
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/mqtt/config") { answer(it, mqttConfig(form(it.requestURI.rawQuery)["uid"])) }
            createContext("/video/call") { answer(it, call(form(it.requestBody.reader().readText()), it.requestHeaders.getFirst("uId"))) }
            createContext("/device/lock") { answer(it, lock(form(it.requestBody.reader().readText()))) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }

    private fun mqttConfig(uid: String?) = uid?.let {
        mapOf(
            "host" to brokerHost, "clientId" to "parent-$it", "port" to brokerPort, "username" to null,
            "password" to null, "secure" to false, "keepAlive" to 20, "timeOut" to 10,
        )
    }

    private fun call(form: Map<String, String>, uid: String?): Any? {
        val sn = form["sn"] ?: return null
        val device = devices[sn] ?: return null
        val granted = device.online && !device.busy && !device.cameraOccupied
        if (granted) {
            synchronized(deviceClients) {
                deviceClients.getOrPut(sn) {
                    QNRTC.createClient(object : QNClientEventListener {}).apply {
                        join("room-$sn:device-$sn")
                        publish(
                            null,
                            QNRTC.createCameraVideoTrack(QNCameraVideoTrackConfig("camera")),
                            QNRTC.createScreenVideoTrack(QNScreenVideoTrackConfig("screen")),
                        )
                    }
                }
            }
        }
        return mapOf(
            "online" to device.online, "busy" to device.busy, "cameraOccupied" to device.cameraOccupied,
            "locked" to device.locked, "roomStatus" to device.roomStatus,
            "roomToken" to if (granted) "room-$sn:${uid.orEmpty().ifEmpty { "parent" }}" else null,
        )
    }

    private fun lock(form: Map<String, String>): Any? {
        val device = devices[form["sn"]] ?: return null
        device.locked = form["lock"].toBoolean()
        return mapOf("locked" to device.locked)
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** A null body answers 404: an unknown device, or a request that lacks what it needs. */
    private fun answer(exchange: HttpExchange, body: Any?) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
