/*
 * Checks the two battery channels end to end through MainActivity. The exemption flag follows the
 * shadow PowerManager, and the adaptive flag follows Settings.Global. Both launch calls must
 * answer true and leave their screen on Robolectric's stack of started activities. Each test
 * builds a fresh harness, and so gets a fresh activity and fresh settings.
 */
package com.teltalin.attendance

import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 23 and 24: the battery_optimization and adaptive_battery channels. */
@RunWith(RobolectricTestRunner::class)
class BatteryServicesTest {
    private val app = AppHarness()

    /**
     * Pops the newest started screen. The harness registered handlers for both screens, so the
     * launches succeed instead of throwing.
     */
    private fun lastStartedScreen(): Intent = shadowOf(app.activity).nextStartedActivity

    @Test
    fun isIgnoringBatteryOptimizationsFollowsPowerManager() {
        // The shadow PowerManager starts with no exemption, so the first answer is false until the
        // test grants one.
        assertEquals(false, app.call("battery_optimization", "isIgnoringBatteryOptimizations").value)
        shadowOf(app.application.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.application.packageName, true)
        assertEquals(true, app.call("battery_optimization", "isIgnoringBatteryOptimizations").value)
    }

    @Test
    fun requestIgnoreBatteryOptimizationsOpensThePromptForTheApp() {
        assertEquals(true, app.call("battery_optimization", "requestIgnoreBatteryOptimizations").value)
        val prompt = lastStartedScreen()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        // The URI is built from the package name, so this string only holds for this application
        // id.
        assertEquals("package:com.teltalin.attendance", prompt.dataString)
    }

    @Test
    fun isAdaptiveBatteryEnabledIsOnUnlessTheSettingIsOff() {
        // An unset key falls back to the default of 1 and reads as enabled; writing 0 turns it
        // off.
        assertEquals(true, app.call("adaptive_battery", "isAdaptiveBatteryEnabled").value)
        Settings.Global.putInt(app.application.contentResolver, "adaptive_battery_management_enabled", 0)
        assertEquals(false, app.call("adaptive_battery", "isAdaptiveBatteryEnabled").value)
    }

    @Test
    fun openAdaptiveBatterySettingsOpensTheBatteryScreen() {
        assertEquals(true, app.call("adaptive_battery", "openAdaptiveBatterySettings").value)
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, lastStartedScreen().action)
    }
}
