// Stand-in for the Flutter engine's BinaryMessenger: it keeps each channel's handler and joins the
// native side to the Dart side, which the README's start and the tests play. No codec runs.
package io.flutter.plugin.common

/** The link between the native channels and the Dart side. */
class BinaryMessenger {
    /**
     * Keeps MethodCallHandlers by name; Flutter's messenger is an interface that carries encoded
     * ByteBuffers to BinaryMessageHandlers.
     */
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls that native code sent to Dart with invokeMethod, as (channel, call), oldest first. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Only records the call; Flutter's messenger delivers it to the running Dart side.
     */
    fun sendToDart(channel: String, call: MethodCall) {
        sentToDart.add(channel to call)
    }

    /**
     * Dart calls [method] on [channel]. The returned reply is filled when the handler answers,
     * which may be later; a channel with no handler answers not implemented.
     */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** What Dart receives for one call. */
    class Reply : MethodChannel.Result {
        var answered = false
            private set
        var value: Any? = null
            private set
        var errorCode: String? = null
            private set
        var isNotImplemented = false
            private set

        override fun success(result: Any?) = answer { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer { this.errorCode = errorCode; value = errorMessage }

        override fun notImplemented() = answer { isNotImplemented = true }

        private fun answer(set: () -> Unit) {
            check(!answered) { "Reply already submitted" }
            answered = true
            set()
        }

        override fun toString(): String = when {
            !answered -> "(no answer yet)"
            isNotImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $value"
            else -> value.toString()
        }
    }
}
