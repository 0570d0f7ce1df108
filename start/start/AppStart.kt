package start

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.calvetor.ewinparent.MainActivity
import com.calvetor.ewinparent.VideoChatActivity
import com.qiniu.droid.rtc.QNTextureView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app under Robolectric with the broker and the backend stand-in, plays the Dart
 * side's calls given in -Dcalls (";" between them) and prints what comes back to the Dart side
 * and what the screen shows. Besides a Dart call (`method key=value ...`), a step can be
 * `wait SECONDS`, `tap VIEW_ID`, `back`, `dialog yes|no` or `close`.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class AppStart {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = main.flutterEngine!!.dartExecutor
    private var printed = 0
    private var videoChat: ActivityController<VideoChatActivity>? = null
    private var shown = listOf<String>()
    private var toast: String? = null

    @Test
    fun run() {
        LocalServers.backend
        println("app started: MainActivity (broker on port ${LocalServers.brokerPort})")
        for (step in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(Regex("\\s+"))
            val waitSeconds = when (words[0]) {
                "wait" -> words[1].toDouble()
                "tap" -> tap(screen()!!.findViewById(main.resources.getIdentifier(words[1], "id", main.packageName))).let { 1.0 }
                "back" -> screen()?.onBackPressed().let { 1.0 }
                "dialog" -> ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(if (words[1] == "yes") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick().let { 1.0 }
                "close" -> screen()?.finish().let { 1.0 }
                else -> {
                    val arguments = words.drop(1).associate { it.substringBefore("=") to value(it.substringAfter("=")) }
                    println("  answer: ${dart.call("com.calvetor.ewinparent/native", words[0], arguments)}")
                    2.0
                }
            }
            runMainFor((waitSeconds * 1000).toLong()) { report(); false }
        }
        videoChat?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        report()
    }

    private fun value(text: String): Any = text.toIntOrNull() ?: text.toBooleanStrictOrNull() ?: text

    private fun screen(): Activity? = videoChat?.get()?.takeUnless { it.isDestroyed }

    /** Prints what reached the Dart side, which screen opened or closed, and what it shows. */
    private fun report() {
        while (printed < dart.received.size) println("  Dart side received: ${dart.received[printed++]}")
        shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { open(it) }
        val activity = videoChat?.get()
        if (activity != null && activity.isFinishing && !activity.isDestroyed) {
            videoChat!!.pause().stop().destroy()
            ShadowAlertDialog.reset()
            println("  screen closed: VideoChatActivity")
        }
        val now = screen()?.let { activity ->
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
                ?.let { listOf("dialog \"${shadowOf(it).title}\" \"${shadowOf(it).message ?: ""}\"") }
            (0 until content.childCount).flatMap { describe(content.getChildAt(it)) } + dialog.orEmpty()
        }.orEmpty()
        (now - shown.toSet()).forEach { println("  screen shows: $it") }
        (shown - now.toSet()).forEach { println("  screen no longer shows: $it") }
        shown = now
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("  toast: $it") }
    }

    private fun open(intent: Intent) {
        val current = videoChat?.takeUnless { it.get().isDestroyed }
        if (current != null) {
            println("  new intent for VideoChatActivity: ${intent.extras}")
            current.newIntent(intent)
        } else {
            println("  screen opened: VideoChatActivity ${intent.extras}")
            videoChat = Robolectric.buildActivity(VideoChatActivity::class.java, intent).create()
            report()
            videoChat!!.start().postCreate(null).resume().visible()
        }
    }

    private fun describe(view: View, where: String = ""): List<String> {
        if (view.visibility != View.VISIBLE || view.alpha == 0f) return emptyList()
        val name = if (view.id > 0) main.resources.getResourceEntryName(view.id) else ""
        val path = listOf(where, name).filter { it.isNotEmpty() }.joinToString("/")
        return when (view) {
            is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it), path) }
            is QNTextureView -> listOf("$path plays ${view.playing?.let { "${it.userId}'s ${it.tag}" } ?: "nothing"}")
            is TextView -> listOf("$path \"${view.text}\"")
            is ImageView -> listOf("$path image ${shadowOf(view.drawable).createdFromResId.let { main.resources.getResourceEntryName(it) }}")
            else -> emptyList()
        }
    }
}
