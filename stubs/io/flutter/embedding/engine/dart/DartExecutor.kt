// Stand-in for the Flutter engine's DartExecutor: it runs no Dart, it only holds the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no arguments; Flutter's DartExecutor needs a FlutterJNI and an AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
