package com.teltalin.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the "battery_optimization" channel: whether the app is exempt from battery
 * optimization, and the system prompt that asks for the exemption.
 */
class BatteryOptimizationService(private val activity: Activity) {
    private val CHANNEL = "battery_optimization"
    private val TAG = "BatteryOptimizationService"

    fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isIgnoringBatteryOptimizations" -> result.success(isIgnoringBatteryOptimizations())
                    "requestIgnoreBatteryOptimizations" -> result.success(requestIgnoreBatteryOptimizations())
                    else -> result.notImplemented()
                }
            }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        return try {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(activity.packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to read battery optimization state", e)
            false
        }
    }

    /** true means the prompt was launched, not that the user granted the exemption. */
    private fun requestIgnoreBatteryOptimizations(): Boolean {
        return try {
            activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${activity.packageName}")
            })
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error opening battery optimization prompt: ${e.message}", e)
            false
        }
    }
}
