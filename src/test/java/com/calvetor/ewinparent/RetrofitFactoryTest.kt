package com.calvetor.ewinparent

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class RetrofitFactoryTest {
    @Test
    fun headersAreReadOnEveryRequestAndTheAnswerIsConverted() {
        val seen = ArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/mqtt/config") {
                seen += listOf("sn", "uId", "uToken", "pkg").joinToString { h -> it.requestHeaders.getFirst(h) }
                val body = """{"host":"h","clientId":"c","port":1883,"secure":true,"keepAlive":20,"timeOut":10}""".toByteArray()
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.use { out -> out.write(body) }
            }
            start()
        }
        try {
            RetrofitFactory.sn = "SN-1"
            RetrofitFactory.uId = "u"
            RetrofitFactory.uToken = "t"
            val api = createApi("http://localhost:${server.address.port}/")
            val config = runBlocking { api.getMqttConfig("kid") }
            RetrofitFactory.sn = "SN-2"
            runBlocking { api.getMqttConfig("kid") }

            assertEquals(listOf("h", 1883, true, null), listOf(config.host, config.port, config.secure, config.username))
            assertEquals(listOf("SN-1, u, t, com.calvetor.ewinparent", "SN-2, u, t, com.calvetor.ewinparent"), seen)
        } finally {
            server.stop(0)
        }
    }
}
