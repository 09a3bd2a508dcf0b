// Stand-in for the Flutter engine's MethodCall: a method name and its arguments as Dart sent them.
package io.flutter.plugin.common

/** One call on a channel. [arguments] is a Map when Dart sends named arguments. */
class MethodCall(val method: String, val arguments: Any?) {

    /** The named argument [key], or null when the arguments are not a map or lack it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    override fun toString(): String = "$method $arguments"
}
