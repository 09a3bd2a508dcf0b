// Stand-in for the Flutter engine: it renders nothing and runs no Dart; it holds the messenger and
// the plugins, joined to the activity that made it.
package io.flutter.embedding.engine

import android.app.Activity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Built from an activity; Flutter's engine takes a Context and attaches activities later.
 */
class FlutterEngine(activity: Activity) {
    val dartExecutor = DartExecutor()

    /** The activity as the plugins see it; its result listeners get the activity's results. */
    val activityPluginBinding = ActivityPluginBinding(activity)

    val plugins = PluginRegistry(
        FlutterPlugin.FlutterPluginBinding(activity.applicationContext, dartExecutor.binaryMessenger),
        activityPluginBinding
    )
}
