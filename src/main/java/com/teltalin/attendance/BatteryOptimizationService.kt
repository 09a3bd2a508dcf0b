/*
 * Serves the "battery_optimization" method channel for MainActivity. The exemption query is passed
 * straight to the activity's isBatteryOptimizationDisabled. The request call launches the system
 * dialog that asks to exempt this package. configureFlutterEngine has to be called on the engine
 * before Dart's calls are answered, and unknown method names reply as not implemented.
 */
package com.teltalin.attendance

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the "battery_optimization" channel: whether the app is exempt from battery
 * optimization, read by MainActivity's own check, and the system prompt that asks for the
 * exemption.
 */
class BatteryOptimizationService(private val activity: MainActivity) {
    private val CHANNEL = "battery_optimization"
    private val TAG = "BatteryOptimizationService"

    fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isIgnoringBatteryOptimizations" -> result.success(activity.isBatteryOptimizationDisabled())
                    "requestIgnoreBatteryOptimizations" -> result.success(requestIgnoreBatteryOptimizations())
                    else -> result.notImplemented()
                }
            }
    }

    /** true means the prompt was launched, not that the user granted the exemption. */
    private fun requestIgnoreBatteryOptimizations(): Boolean {
        return try {
            activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                // The dialog needs a package: URI naming this app, e.g.
                // "package:com.teltalin.attendance" as the test expects. If no app handles the
                // intent, startActivity throws and the call answers false.
                data = Uri.parse("package:${activity.packageName}")
            })
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error opening battery optimization prompt: ${e.message}", e)
            false
        }
    }
}
