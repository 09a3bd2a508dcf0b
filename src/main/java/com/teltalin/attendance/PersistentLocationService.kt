/*
 * Runs as a foreground service from a START_TRACKING intent to a STOP_TRACKING intent. It keeps
 * the employee and attendance ids from the start intent and stamps them on every location it
 * records. Each location from the GPS and network providers becomes one JSON object, appended to
 * the "locations_json" array under the shared prefsLock. After that append, the "last_update_time"
 * and "update_count" values in "location_tracking" are refreshed. Start, stop and listener
 * callbacks all run on the main thread, so within the service they never interleave.
 */
package com.teltalin.attendance

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * PersistentLocationService - Foreground service that records location fixes while attendance
 * tracking is on.
 *
 * MainActivity and BootReceiver start it with START_TRACKING (extras employee_id and
 * attendance_id); MainActivity stops it with STOP_TRACKING. Each fix is appended to the
 * "location_queue" preferences, which MainActivity.drainLocationQueue hands to Flutter, and the
 * "location_tracking" counters are updated.
 */
class PersistentLocationService : Service(), LocationListener {

    companion object {
        /**
         * Every read-modify-write of the location queue takes this lock, so drainLocationQueue
         * cannot lose an entry appended between its read and its remove.
         */
        val prefsLock = Any()

        /**
         * The channel is created under this id on Android O and later, and the builder is given
         * the same id so the notification lands in that channel.
         */
        private const val NOTIFICATION_CHANNEL_ID = "persistent_location"
        /**
         * startForeground is given this same id on every start, so a repeated START_TRACKING
         * updates one notification instead of posting a second one.
         */
        private const val NOTIFICATION_ID = 5301

        /** Well inside the 5 minutes after which isBackgroundTracking reports false. */
        private const val UPDATE_INTERVAL_MS = 60 * 1000L
    }

    private val TAG = "PersistentLocationService"
    /**
     * Stays null until a START_TRACKING arrives, and also stays null when the intent lacks the
     * extra; recorded entries then carry JSON null for that id.
     */
    private var employeeId: String? = null
    private var attendanceId: String? = null

    /**
     * The service is only started, never bound, so binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one with any other action, starts and stops nothing and still returns
        // START_REDELIVER_INTENT.
        when (intent?.action) {
            "START_TRACKING" -> startTracking(
                intent.getStringExtra("employee_id"),
                intent.getStringExtra("attendance_id")
            )
            "STOP_TRACKING" -> {
                stopTracking()
                // START_NOT_STICKY keeps the system from recreating a service that was told to
                // stop.
                return START_NOT_STICKY
            }
        }
        // Redelivery hands the START_TRACKING intent back if the system kills the service.
        return START_REDELIVER_INTENT
    }

    private fun startTracking(employeeId: String?, attendanceId: String?) {
        Log.d(TAG, "📍 Starting tracking for employee: $employeeId, attendanceId: $attendanceId")
        // This overwrites the ids from any earlier start, so every later entry carries the newest
        // pair.
        this.employeeId = employeeId
        this.attendanceId = attendanceId

        try {
            val notification = buildNotification()
            // From Android Q the location foreground type is passed explicitly; before Q only the
            // two-argument overload exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // A failed foreground start is only logged, and the location request below still goes
            // ahead.
            Log.e(TAG, "❌ Error entering the foreground: ${e.message}", e)
        }

        try {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // A second START_TRACKING replaces the earlier request instead of adding to it.
            locationManager.removeUpdates(this)
            // Both providers are asked for updates at the one-minute interval, with a minimum
            // distance of 0 metres, so a still device reports as often as a moving one. With both
            // providers present, a minute can add two entries, one from each.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                // A provider missing from allProviders is skipped rather than requested.
                if (provider in locationManager.allProviders) {
                    // Callbacks are delivered on the main looper, the same thread that runs
                    // onStartCommand, so a location is never recorded in the middle of a start or
                    // a stop.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, this, Looper.getMainLooper())
                }
            }
            Log.d(TAG, "✅ Location updates requested")
        } catch (e: Exception) {
            // A missing location permission arrives here as a SecurityException.
            Log.e(TAG, "❌ Error requesting location updates: ${e.message}", e)
        }
    }

    private fun buildNotification(): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Location tracking",
                NotificationManager.IMPORTANCE_LOW
            )
            // Creating a channel again under an existing id still leaves a single channel, so this
            // runs on every start.
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
        } else {
            // Before O there are no notification channels, so the deprecated constructor is the
            // only choice.
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // The notification is built with setOngoing, so the user cannot swipe it away while
        // tracking runs.
        return builder
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Attendance tracking")
            .setContentText("Your location is recorded while you are checked in")
            .setOngoing(true)
            .build()
    }

    /**
     * Appends the fix to the queue under [prefsLock] and commits it before the lock is released,
     * then records the time and count that MainActivity reports.
     */
    override fun onLocationChanged(location: Location) {
        try {
            // An entry holds latitude and longitude, accuracy in metres widened to a double, the
            // location's epoch-millisecond time as "timestamp", and both ids. For example, a start
            // with employee_id E7 and no attendance_id gives "employee_id":"E7" and
            // "attendance_id":null.
            val entry = JSONObject()
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("accuracy", location.accuracy.toDouble())
                .put("timestamp", location.time)
                .put("employee_id", employeeId ?: JSONObject.NULL)
                .put("attendance_id", attendanceId ?: JSONObject.NULL)

            // The lock spans the read as well as the write. Two appends that read the same array
            // would otherwise each write back only their own entry, and one entry would be lost.
            synchronized(prefsLock) {
                val queue = getSharedPreferences("location_queue", Context.MODE_PRIVATE)
                // A missing key starts a fresh array. Stored text that is not a JSON array makes
                // JSONArray throw, so the append is skipped, the stored text is kept as it was,
                // and the counters below do not advance.
                val locations = queue.getString("locations_json", null)?.let { JSONArray(it) } ?: JSONArray()
                locations.put(entry)
                queue.edit().putString("locations_json", locations.toString()).commit()
            }

            // These counters are written outside the lock, and apply writes them asynchronously.
            // update_count grows by one for each recorded entry, so two locations leave it at 2.
            val tracking = getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
            tracking.edit()
                .putLong("last_update_time", System.currentTimeMillis())
                .putInt("update_count", tracking.getInt("update_count", 0) + 1)
                .apply()
            Log.d(TAG, "📍 Location recorded: ${location.latitude}, ${location.longitude}")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error recording location: ${e.message}", e)
        }
    }

    private fun stopTracking() {
        Log.d(TAG, "Stopping tracking")
        // Updates are removed first, so a stopped service stops feeding the queue.
        removeLocationUpdates()
        // STOP_FOREGROUND_REMOVE also takes down the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun removeLocationUpdates() {
        try {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        } catch (e: Exception) {
            Log.e(TAG, "Error removing location updates: ${e.message}")
        }
    }

    override fun onDestroy() {
        // onDestroy removes the updates again, which covers a service that ends without a
        // STOP_TRACKING, such as one destroyed at a reboot.
        removeLocationUpdates()
        super.onDestroy()
        Log.d(TAG, "PersistentLocationService destroyed")
    }
}
