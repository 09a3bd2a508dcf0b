/*
 * Drives tracking the way Dart does, through the "persistent_location_service" channel, and plays
 * the device with the harness's location and boot calls. Most tests first start tracking for
 * employee E7 and attendance A1, which must leave PersistentLocationService running. They then
 * check what the queue, the counters and the status report.
 */
package com.teltalin.attendance

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 to 6, 21 and 22: tracking through MainActivity's channel and the service it starts. */
@RunWith(RobolectricTestRunner::class)
class LocationTrackingTest {
    private val channel = "persistent_location_service"
    private val app = AppHarness()

    private fun startTracking() {
        assertEquals(true, app.call(channel, "startBackgroundTracking", mapOf("employeeId" to "E7", "attendanceId" to "A1")).value)
        assertTrue(app.isRunning(PersistentLocationService::class.java))
    }

    /**
     * The drain answer is a list of JSON strings, one for each queued entry, oldest first.
     */
    @Suppress("UNCHECKED_CAST")
    private fun drain() = app.call(channel, "drainLocationQueue").value as List<String>

    @Test
    fun drainReturnsEachFixInOrderOnce() {
        startTracking()
        app.location(12.97, 77.59)
        app.location(12.98, 77.60)

        // Two location calls must yield exactly two entries, in the order the calls were made,
        // each stamped with the ids from the start.
        val fixes = drain().map { JSONObject(it) }
        assertEquals(listOf(12.97, 12.98), fixes.map { it.getDouble("latitude") })
        assertEquals(77.60, fixes[1].getDouble("longitude"), 1e-9)
        assertEquals("E7", fixes[0].getString("employee_id"))
        assertEquals("A1", fixes[0].getString("attendance_id"))
        // A second drain returns an empty list, so draining also removes what it returned.
        assertEquals(emptyList<String>(), drain())
    }

    @Test
    fun statusAndCountReportTheRecordedFixes() {
        startTracking()
        app.location(12.97, 77.59)
        app.location(12.98, 77.60)

        assertEquals(2, app.call(channel, "getLocationUpdateCount").value)
        val status = app.call(channel, "getLocationTrackingStatus").value as Map<*, *>
        assertEquals(true, status["is_tracking"])
        assertEquals("E7", status["employee_id"])
        assertEquals("A1", status["attendance_id"])
        assertEquals(2, status["update_count"])
        assertEquals(0L, status["uptime_minutes"])
    }

    @Test
    fun isBackgroundTrackingNeedsAFixUnderFiveMinutesOld() {
        startTracking()
        // Right after the start no update has been recorded, so tracking reads as off until the
        // first location arrives.
        assertEquals(false, app.call(channel, "isBackgroundTracking").value)
        app.location(12.97, 77.59)
        assertEquals(true, app.call(channel, "isBackgroundTracking").value)

        // Backdating the last update by six minutes, past the five-minute limit, turns the answer
        // back to false while the service keeps running.
        app.application.getSharedPreferences("location_tracking", Context.MODE_PRIVATE).edit()
            .putLong("last_update_time", System.currentTimeMillis() - 6 * 60 * 1000).commit()
        assertEquals(false, app.call(channel, "isBackgroundTracking").value)
    }

    @Test
    fun stopEndsTheServiceAndItsUpdates() {
        startTracking()
        app.location(12.97, 77.59)
        assertEquals(true, app.call(channel, "stopBackgroundTracking").value)

        assertFalse(app.isRunning(PersistentLocationService::class.java))
        // A location reported after the stop must not be recorded: the count stays at the single
        // one taken before the stop.
        app.location(12.98, 77.60)
        assertEquals(1, app.call(channel, "getLocationUpdateCount").value)
        val status = app.call(channel, "getLocationTrackingStatus").value as Map<*, *>
        assertEquals(false, status["is_tracking"])
        // After the stop, the status reports the employee id as an empty string, not null.
        assertEquals("", status["employee_id"])
    }

    @Test
    fun bootRestartsTrackingOnlyWhenItWasOn() {
        startTracking()
        // The reboot destroys the service, and BOOT_COMPLETED must bring it back with the same
        // ids, so the first entry after the reboot still carries E7.
        app.boot()
        assertTrue(app.isRunning(PersistentLocationService::class.java))
        app.location(12.97, 77.59)
        assertEquals("E7", JSONObject(drain().single()).getString("employee_id"))

        app.call(channel, "stopBackgroundTracking")
        // Once tracking has been stopped, a reboot must leave no service running.
        app.boot()
        assertFalse(app.isRunning(PersistentLocationService::class.java))
    }

    @Test
    fun malformedQueueDrainsToNothingAndIsKept() {
        val queue = app.application.getSharedPreferences("location_queue", Context.MODE_PRIVATE)
        // Text that is not a JSON array makes drain answer an empty list, and the stored text must
        // be left exactly as it was.
        queue.edit().putString("locations_json", "[not json").commit()

        assertEquals(emptyList<String>(), drain())
        assertEquals("[not json", queue.getString("locations_json", null))
    }
}
