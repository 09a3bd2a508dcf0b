/*
 * Restarts PersistentLocationService after the device boots or the app package is replaced, if
 * stored state says tracking was active. It reads is_tracking, employee_id and attendance_id from
 * the private location_tracking preferences and passes the two IDs to the service in a
 * START_TRACKING intent. The service is started as a foreground service from API 26 and as a plain
 * service below that.
 */
package com.teltalin.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * BootReceiver - Restarts location tracking service after device reboot or package replacement.
 * 
 * This ensures the foreground location tracking continues automatically
 * after the device restarts, as long as tracking was active before reboot.
 */
class BootReceiver : BroadcastReceiver() {

    private val TAG = "BootReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_REPLACED -> {
                Log.d(TAG, "Boot completed or package replaced, checking for active tracking")
                
                // Load tracking state from SharedPreferences
                val prefs = context.getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
                // Missing keys default to not tracking, so a fresh install never restarts.
                val isTracking = prefs.getBoolean("is_tracking", false)
                val employeeId = prefs.getString("employee_id", null)
                val attendanceId = prefs.getString("attendance_id", null)
                
                // A null or empty employee ID skips the restart even when tracking is flagged;
                // attendance_id may be null and is passed on as is.
                if (isTracking && !employeeId.isNullOrEmpty()) {
                    Log.d(TAG, "Restarting location tracking for employee: $employeeId")
                    
                    // Restart the persistent location service
                    val locationIntent = Intent(context, PersistentLocationService::class.java).apply {
                        action = "START_TRACKING"
                        putExtra("employee_id", employeeId)
                        putExtra("attendance_id", attendanceId)
                    }
                    
                    // From API 26 a plain service cannot be started from the background, so
                    // startForegroundService is used, and the service must then call
                    // startForeground promptly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(locationIntent)
                    } else {
                        context.startService(locationIntent)
                    }
                    
                    Log.d(TAG, "Location tracking service restarted after boot")
                } else {
                    Log.d(TAG, "No active tracking found, skipping restart")
                }
            }
        }
    }
}
