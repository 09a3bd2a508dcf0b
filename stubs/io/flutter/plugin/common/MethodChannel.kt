// Stand-in for the Flutter engine's MethodChannel: no registry serves the engine, so calls pass as
// plain objects through BinaryMessenger, with no codec.
package io.flutter.plugin.common

/**
 * A named channel on [messenger]. The native side sets a handler for calls from Dart and sends
 * calls to Dart with [invokeMethod].
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** Replaces the channel's handler; null removes it, so Dart's calls get notImplemented. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMethodCallHandler(name, handler)
    }

    /** Hands a call to the Dart side. */
    fun invokeMethod(method: String, arguments: Any?) {
        // The call is only recorded; Flutter's invokeMethod overload that takes a Result gets
        // Dart's reply, which this stub lacks.
        messenger.sendToDart(name, MethodCall(method, arguments))
    }

    /** Answers the calls that Dart makes on one channel. */
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The one answer to a call: a value, an error, or not implemented. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
