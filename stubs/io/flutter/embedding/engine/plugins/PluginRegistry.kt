// Stand-in for the Flutter engine's plugin registry.
package io.flutter.embedding.engine.plugins

import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(
    private val pluginBinding: FlutterPlugin.FlutterPluginBinding,
    private val activityPluginBinding: ActivityPluginBinding
) {
    /** Attaches [plugin] to the engine and, when it is ActivityAware, to the activity. */
    fun add(plugin: FlutterPlugin) {
        plugin.onAttachedToEngine(pluginBinding)
        // Flutter's registry ignores a plugin that is already added; this one attaches it again.
        if (plugin is ActivityAware) plugin.onAttachedToActivity(activityPluginBinding)
    }
}
