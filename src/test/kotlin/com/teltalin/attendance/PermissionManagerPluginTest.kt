/*
 * Checks the permission_manager channel as MainActivity registers it, through the same harness.
 * The battery optimization answer depends on three inputs: the PowerManager exemption, the maker
 * set through ShadowBuild, and the background app ops together with ActivityManager's restriction
 * flag. Screens the plugin opens are played back with returnFromScreen, and each return must reach
 * Dart as a settingsActivityResult.
 */
package com.teltalin.attendance

import android.Manifest
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.ComponentName
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Jobs 15 to 20: the permission_manager channel of the plugin that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerPluginTest {
    private val app = AppHarness()
    private val uid = app.application.applicationInfo.uid
    private val pkg = app.application.packageName
    /**
     * uid and package come from the harness's application, so the modes set below apply to the
     * same app the plugin checks.
     */
    private val appOps = shadowOf(app.application.getSystemService(AppOpsManager::class.java))

    private fun call(method: String) = app.call("permission_manager", method).value

    private fun whitelist(on: Boolean) =
        shadowOf(app.application.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(pkg, on)

    /**
     * Both background ops are set together, so each case states the full pair.
     */
    private fun backgroundOps(runInBackground: Int, runAnyInBackground: Int) {
        appOps.setMode("android:run_in_background", uid, pkg, runInBackground)
        appOps.setMode("android:run_any_in_background", uid, pkg, runAnyInBackground)
    }


    @Test
    fun isBatteryOptimizationDisabledByWhitelistVivoOrMakerHeuristic() {
        ShadowBuild.setManufacturer("Acme")
        // With an unlisted maker and no exemption, the answer is false.
        assertEquals(false, call("isBatteryOptimizationDisabled"))
        whitelist(true)
        // The exemption alone turns the answer true. It is then cleared so the later cases test
        // only the maker rules.
        assertEquals(true, call("isBatteryOptimizationDisabled"))
        whitelist(false)

        backgroundOps(AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_IGNORED)
        ShadowBuild.setManufacturer("vivo")
        // vivo reads as disabled even with both ops ignored.
        assertEquals(true, call("isBatteryOptimizationDisabled"))

        backgroundOps(AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_ALLOWED)
        ShadowBuild.setManufacturer("Xiaomi")
        // For Xiaomi, both ops allowed with no restriction is enough, but the restriction flag set
        // next overrides them.
        assertEquals(true, call("isBatteryOptimizationDisabled"))
        shadowOf(app.application.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        assertEquals(false, call("isBatteryOptimizationDisabled"))
    }

    @Test
    fun backgroundOpsDenialWinsOneAllowanceIsEnoughAndUnknownIsNot() {
        ShadowBuild.setManufacturer("Xiaomi")
        backgroundOps(AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_IGNORED)
        // One ignored op denies, even when the other op is allowed.
        assertEquals(false, call("isBatteryOptimizationDisabled"))
        backgroundOps(AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_DEFAULT)
        // One allowed op, with the other at MODE_DEFAULT, is enough.
        assertEquals(true, call("isBatteryOptimizationDisabled"))
        backgroundOps(AppOpsManager.MODE_DEFAULT, AppOpsManager.MODE_DEFAULT)
        // Both ops at MODE_DEFAULT is not enough: with no explicit allowance the answer stays
        // false.
        assertEquals(false, call("isBatteryOptimizationDisabled"))
    }

    @Test
    fun getPermissionSnapshotReportsTheFiveFlags() {
        ShadowBuild.setManufacturer("Acme")
        // Only coarse location and camera are granted. Coarse alone must count as location
        // permission, while background location and notifications stay false.
        shadowOf(app.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA)
        assertEquals(
            mapOf(
                "location_permission" to true,
                "background_location_permission" to false,
                "camera_permission" to true,
                "notification_permission" to false,
                "battery_optimization_disabled" to false
            ),
            call("getPermissionSnapshot")
        )
    }

    @Test
    fun requestDisableBatteryOptimizationPromptsUnlessAlreadyUnrestricted() {
        ShadowBuild.setManufacturer("Acme")
        // Without the exemption, the call opens the request prompt for this package and answers
        // true. Its return with -1 is then reported to Dart tagged battery_optimization.
        assertEquals(true, call("requestDisableBatteryOptimization"))
        val prompt = app.returnFromScreen(-1)!!
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        assertEquals("package:com.teltalin.attendance", prompt.dataString)
        assertEquals(listOf("permission_manager settingsActivityResult {type=battery_optimization, resultCode=-1}"), app.takeSentToDart())

        whitelist(true)
        assertEquals(true, call("requestDisableBatteryOptimization"))
        // Once exempt, the call still answers true but opens no screen, so returnFromScreen finds
        // nothing.
        assertNull(app.returnFromScreen(-1))
    }

    @Test
    fun openBatteryOptimizationSettingsFallsBackToTheListWhenThePromptIsMissing() {
        ShadowBuild.setManufacturer("Acme")
        assertEquals(true, call("openBatteryOptimizationSettings"))
        // With every filter installed, the per-app request prompt is the screen that gets opened.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, app.returnFromScreen(0)!!.action)

        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        // Clearing the Settings filters and reinstalling only the list action leaves the prompt
        // with no handler, so the call must fall back to the optimization list.
        shadowOf(app.application.packageManager).clearIntentFilterForActivity(settings)
        app.installScreen(settings, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        assertEquals(true, call("openBatteryOptimizationSettings"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, app.returnFromScreen(0)!!.action)
        // Both returns, the prompt's and the list's, are reported with the same type and
        // resultCode 0.
        assertEquals(2, app.takeSentToDart().count { it == "permission_manager settingsActivityResult {type=battery_optimization, resultCode=0}" })
    }

    @Test
    fun openAppSettingsOpensAppDetailsAndReportsItsReturn() {
        assertEquals(true, call("openAppSettings"))
        val screen = app.returnFromScreen(0)!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.action)
        assertEquals("package:com.teltalin.attendance", screen.dataString)
        // The app details screen is opened with this package's URI, and its return is tagged
        // app_settings.
        assertEquals(listOf("permission_manager settingsActivityResult {type=app_settings, resultCode=0}"), app.takeSentToDart())
    }

    @Test
    fun getAndroidVersionAnswersTheSdkLevel() {
        // The answer is the SDK level the test runs at, which must be 35 here.
        assertEquals(35, call("getAndroidVersion"))
    }
}
