package start

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import backend.Backend
import com.calvetor.ewinparent.BuildConfig
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.util.Properties

/**
 * What the app needs on this machine, for the start and the tests: an MQTT broker (Moquette, on a
 * free port) and the backend stand-in at BuildConfig.BASE_URL, which names that broker.
 */
object LocalServers {
    /**
     * Port 0 has the system pick a free port, and that socket closes before the broker binds the
     * number.
     */
    val brokerPort: Int = ServerSocket(0).use { it.localPort }
    val backend = Backend(File("stubs/backend/devices.json"), "localhost", brokerPort)
    val broker = Server()

    init {
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "localhost")
            setProperty("port", "$brokerPort")
            setProperty("websocket_port", "disabled")
            setProperty("persistence_enabled", "false")
            setProperty("telemetry_enabled", "false")
        }))
        // A BASE_URL without an explicit port gives -1, which the backend cannot bind.
        backend.start(URI(BuildConfig.BASE_URL).port)
    }

}

/** Runs the main thread's work for a while, as the app's main thread would, or until [until]. */
fun runMainFor(millis: Long, until: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + millis
    // The loop runs at least once, even for millis 0, and checks until after each idle pass.
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
}

/** A short touch, down then up, as a finger's tap. */
fun tap(view: View) {
    val down = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    // The up comes 50 ms after the down, well short of a long press.
    view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
}
