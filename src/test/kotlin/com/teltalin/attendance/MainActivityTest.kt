/*
 * Pins down MainActivity's launch and its device_info, oem_settings and theme channels by the
 * answers Dart receives. Answers that depend on the manufacturer are driven through ShadowBuild.
 * The background signals are driven through the shadow AppOpsManager, PowerManager and
 * ActivityManager. Results from settings screens are played back with returnFromScreen and read as
 * the settingsActivityResult calls sent to Dart.
 */
package com.teltalin.attendance

import android.app.Activity
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Jobs 0 and 7 to 14: the launch and MainActivity's device_info, oem_settings and theme channels. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = AppHarness()
    private val oem = "oem_settings"

    /**
     * Returns only the reply's value; tests that need the error code or the answered flag call
     * app.call directly.
     */
    private fun call(method: String, arguments: Any? = null) = app.call(oem, method, arguments).value


    /** Sets the three background signals that getAutostartStatus reads. */
    private fun backgroundSignals(opsAllowed: Boolean, optimizationIgnored: Boolean, restricted: Boolean) {
        val appOps = shadowOf(app.application.getSystemService(AppOpsManager::class.java))
        val mode = if (opsAllowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        // Only run_in_background is set here. run_any_in_background keeps whatever mode the shadow
        // already holds.
        appOps.setMode("android:run_in_background", app.application.applicationInfo.uid, app.application.packageName, mode)
        shadowOf(app.application.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.application.packageName, optimizationIgnored)
        // The third signal is ActivityManager's background restriction flag.
        shadowOf(app.application.getSystemService(android.app.ActivityManager::class.java)).setBackgroundRestricted(restricted)
    }

    @Test
    fun launchUsesLaunchThemeAndSetsUpEveryChannel() {
        // After setup, the activity must still report the launch theme's resource id.
        assertEquals(R.style.LaunchTheme, app.activity.themeResId)
        val calls = mapOf(
            "persistent_location_service" to "getLocationUpdateCount",
            "device_info" to "getManufacturer",
            oem to "needsAutostartPermission",
            "marka/theme" to "setNightMode",
            "battery_optimization" to "isIgnoringBatteryOptimizations",
            "adaptive_battery" to "isAdaptiveBatteryEnabled",
            "permission_manager" to "getAndroidVersion"
        )
        for ((channel, method) in calls) {
            val reply = app.call(channel, method)
            // A channel passes only if it answered, knew the method and returned no error. For
            // example, setNightMode gets no argument here and must still not fail.
            assertTrue("$channel $method", reply.answered && !reply.isNotImplemented && reply.errorCode == null)
        }
    }

    @Test
    fun getManufacturerAnswersTheRawName() {
        ShadowBuild.setManufacturer("XiaoMi")
        // The manufacturer must be passed on exactly as set, mixed case included.
        assertEquals("XiaoMi", app.call("device_info", "getManufacturer").value)
    }

    @Test
    fun needsAutostartPermissionExemptsOppoAndVivoAndListsOthers() {
        // The maker is the assertion message, so a failing row names itself: OPPO and vivo answer
        // false, Xiaomi true, and an unlisted maker false.
        for ((maker, needs) in listOf("OPPO" to false, "vivo" to false, "Xiaomi" to true, "Acme" to false)) {
            ShadowBuild.setManufacturer(maker)
            assertEquals(maker, needs, call("needsAutostartPermission"))
        }
    }

    @Test
    fun getAutostartStatusWeighsTheSignalsByMaker() {
        // A maker that needs no autostart permission counts as enabled whatever the signals.
        backgroundSignals(opsAllowed = false, optimizationIgnored = false, restricted = true)
        ShadowBuild.setManufacturer("vivo")
        assertEquals(true, call("getAutostartStatus"))
        ShadowBuild.setManufacturer("Acme")
        assertEquals(true, call("getAutostartStatus"))
        // With every signal against it, Xiaomi is the only one of the three that reads as not
        // enabled.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(false, call("getAutostartStatus"))

        // Ops denied, optimization ignored, restricted: any signal will do for an aggressive OEM.
        backgroundSignals(opsAllowed = false, optimizationIgnored = true, restricted = true)
        ShadowBuild.setManufacturer("OnePlus")
        assertEquals(true, call("getAutostartStatus"))
        // Under the same signals Xiaomi still reads false, so ignored optimization alone does not
        // satisfy it; only the allowed ops set next turn it true.
        ShadowBuild.setManufacturer("Xiaomi")
        assertEquals(false, call("getAutostartStatus"))

        backgroundSignals(opsAllowed = true, optimizationIgnored = false, restricted = false)
        // With the ops allowed, Xiaomi reads as enabled even though the other two signals are
        // against it.
        assertEquals(true, call("getAutostartStatus"))
    }

    @Test
    fun autostartAppOpsAreAllowedUnlessOneIsDenied() {
        ShadowBuild.setManufacturer("Xiaomi")
        val appOps = shadowOf(app.application.getSystemService(AppOpsManager::class.java))
        val uid = app.application.applicationInfo.uid
        val pkg = app.application.packageName
        appOps.setMode("android:run_in_background", uid, pkg, AppOpsManager.MODE_DEFAULT)
        appOps.setMode("android:run_any_in_background", uid, pkg, AppOpsManager.MODE_DEFAULT)
        // Both ops at MODE_DEFAULT count as allowed here, while a single op at MODE_ERRORED is
        // enough to deny.
        assertEquals(true, call("getAutostartStatus"))
        appOps.setMode("android:run_any_in_background", uid, pkg, AppOpsManager.MODE_ERRORED)
        assertEquals(false, call("getAutostartStatus"))
    }

    @Test
    fun getOEMInstructionsMatchesTheMakerOrCapitalisesItsName() {
        ShadowBuild.setManufacturer("Redmi")
        // Redmi maps to the combined Xiaomi/Redmi instructions.
        assertEquals("Xiaomi/Redmi", (call("getOEMInstructions") as Map<*, *>)["manufacturer"])
        ShadowBuild.setManufacturer("acme")
        val instructions = call("getOEMInstructions") as Map<*, *>
        // An unknown maker gets its name with the first letter capitalised, e.g. acme becomes
        // Acme, and the map has exactly these three keys.
        assertEquals("Acme", instructions["manufacturer"])
        assertEquals(setOf("manufacturer", "steps", "alternativeSteps"), instructions.keys)
    }

    @Test
    fun openAutostartSettingsOpensTheMakersScreenAndReportsItsReturn() {
        ShadowBuild.setManufacturer("Xiaomi")
        val autostart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        // Registering the maker's own autostart screen lets the app open it instead of the
        // fallback.
        shadowOf(app.application.packageManager).addActivityIfNotPresent(autostart)

        assertEquals(true, call("openAutostartSettings"))
        assertEquals(autostart, app.returnFromScreen(Activity.RESULT_OK)!!.component)
        // RESULT_OK comes back as resultCode -1 and must reach oem_settings as exactly one
        // settingsActivityResult tagged autostart.
        assertEquals(listOf("$oem settingsActivityResult {type=autostart, resultCode=-1}"), app.takeSentToDart())
    }

    @Test
    fun openAutostartSettingsFallsBackToAppDetails() {
        ShadowBuild.setManufacturer("Xiaomi")
        // Without the maker's screen installed, the call still answers true and opens the app
        // details screen for this package.
        assertEquals(true, call("openAutostartSettings"))
        val screen = app.returnFromScreen(Activity.RESULT_CANCELED)!!
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.action)
        assertEquals("package:com.teltalin.attendance", screen.dataString)
    }

    @Test
    fun openFaceIdSettingsOpensSettingsAndReportsItsReturn() {
        assertEquals(true, call("openFaceIdSettings"))
        assertEquals(Settings.ACTION_SETTINGS, app.returnFromScreen(Activity.RESULT_CANCELED)!!.action)
        // RESULT_CANCELED arrives as resultCode 0, tagged face_id.
        assertEquals(listOf("$oem settingsActivityResult {type=face_id, resultCode=0}"), app.takeSentToDart())
    }

    @Test
    fun resultForAnUnknownRequestReachesNoChannel() {
        // A result under a request code the activity never used must send nothing to Dart.
        app.activity.startActivityForResult(Intent(Settings.ACTION_SETTINGS), 9999)
        app.returnFromScreen(Activity.RESULT_OK)
        assertEquals(emptyList<String>(), app.takeSentToDart())
    }

    @Test
    fun confirmDeviceCredentialAnswersOnceTheScreenReturns() {
        val arguments = mapOf("title" to "Check in", "description" to "Confirm it is you")
        // On a device with no secure lock screen, the call answers at once with null.
        assertEquals(null, app.call(oem, "confirmDeviceCredential", arguments).let { assertTrue(it.answered); it.value })

        shadowOf(app.application.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // This reply stays pending while the credential screen is open; a second request made in
        // the meantime is refused with the in_progress error code.
        val confirmed = app.call(oem, "confirmDeviceCredential", arguments)
        assertEquals("in_progress", app.call(oem, "confirmDeviceCredential", arguments).errorCode)
        app.returnFromScreen(Activity.RESULT_OK)
        // The pending reply is completed with true only once the screen returns RESULT_OK.
        assertEquals(true, confirmed.value)

        val cancelled = app.call(oem, "confirmDeviceCredential", arguments)
        app.returnFromScreen(Activity.RESULT_CANCELED)
        assertEquals(false, cancelled.value)
        // The credential flow answers through its pending reply and sends no
        // settingsActivityResult to Dart.
        assertEquals(emptyList<String>(), app.takeSentToDart())
    }

    @Test
    fun setNightModeTakesOnlyABareBoolean() {
        val uiModeManager = shadowOf(app.application.getSystemService(UiModeManager::class.java))
        // A bare true sets the app's night mode to yes, and the reply's value is null.
        assertNull(app.call("marka/theme", "setNightMode", true).value)
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiModeManager.applicationNightMode)
        // A map is not read as true, even one holding enabled true, so night mode ends up set to
        // no.
        app.call("marka/theme", "setNightMode", mapOf("enabled" to true))
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiModeManager.applicationNightMode)
    }
}
