// Stand-in for Flutter's method channel (Flutter is not served): calls pass as objects to the
// BinaryMessenger, which plays the Dart side, instead of being encoded.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, call: MethodCall)
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give null here, while Flutter's MethodCall.argument throws
     * ClassCastException for them.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    override fun toString() = "$method $arguments"
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}
