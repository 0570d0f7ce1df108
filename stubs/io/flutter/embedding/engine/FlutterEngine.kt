// Stand-in for Flutter's engine (Flutter is not served). Its DartExecutor plays the Dart side:
// it records what the app sends and calls the app's method-call handlers.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections

/**
 * Flutter's FlutterEngine is built from a Context and starts the native engine; this one takes
 * nothing and starts nothing.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    /** What the app sent to the Dart side, in order. */
    val received: MutableList<MethodCall> = Collections.synchronizedList(ArrayList())
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun send(channel: String, call: MethodCall) {
        received += call
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** The Dart side calls the app; answers what the app's handler replied. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>): String {
        var answer = "no answer"
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun notImplemented() { answer = "not implemented" }
        })
        return answer
    }
}
