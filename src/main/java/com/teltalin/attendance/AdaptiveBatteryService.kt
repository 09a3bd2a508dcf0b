/*
 * Serves two Dart calls on the "adaptive_battery" method channel: a read of the global Adaptive
 * Battery setting, and a launch of the system battery usage screen from the given activity.
 * configureFlutterEngine must run on an engine before Dart's calls on this channel get answers.
 * Each known call replies with a Boolean, and any other method name is answered as not
 * implemented.
 */
package com.teltalin.attendance

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Answers the "adaptive_battery" channel: whether Adaptive Battery is on, and the battery screen
 * where it is switched.
 */
class AdaptiveBatteryService(private val activity: Activity) {
    private val CHANNEL = "adaptive_battery"
    private val TAG = "AdaptiveBatteryService"

    fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "isAdaptiveBatteryEnabled" -> result.success(isAdaptiveBatteryEnabled())
                    "openAdaptiveBatterySettings" -> result.success(openAdaptiveBatterySettings())
                    else -> result.notImplemented()
                }
            }
    }

    /** The setting is on by default, so an unset value reads as enabled. */
    private fun isAdaptiveBatteryEnabled(): Boolean {
        return try {
            // Only a stored value of exactly 1 reads as true, so 0 reads as off, and so would any
            // other number such as 2.
            Settings.Global.getInt(activity.contentResolver, "adaptive_battery_management_enabled", 1) == 1
        } catch (e: Exception) {
            Log.w(TAG, "Unable to read adaptive battery state", e)
            // Any exception reaches Dart as false rather than as a channel error, so Dart cannot
            // tell it apart from a disabled setting.
            false
        }
    }

    private fun openAdaptiveBatterySettings(): Boolean {
        return try {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // action; that case returns false. true only means the screen was started.
            activity.startActivity(Intent(Intent.ACTION_POWER_USAGE_SUMMARY))
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error opening battery settings: ${e.message}", e)
            false
        }
    }
}
