/*
 * Serves a Flutter method channel named permission_manager that reports permission and
 * battery-optimization state and opens system settings screens. onMethodCall sends each method
 * name to a helper. Status helpers read from the application context set in onAttachedToEngine,
 * while settings launchers need the activity held between the ActivityAware attach and detach
 * callbacks. Battery state combines the PowerManager whitelist, the background-restriction flag
 * and two AppOps modes with a manufacturer-name check. Screens start for a result under one of
 * three request codes, which onActivityResult maps back to a type sent to Dart as
 * settingsActivityResult.
 */
package com.example.cfs_attendence

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.util.Locale

class PermissionManagerPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener {
    /**
     * Must be set in onAttachedToEngine before onActivityResult uses it, since reading an
     * uninitialized lateinit property throws.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context, so status checks work while no activity is attached; while it is null,
     * status methods report false.
     */
    private var context: Context? = null
    private var activity: Activity? = null
    /**
     * Kept so the result listener is removed from the same binding it was added to.
     */
    private var activityBinding: ActivityPluginBinding? = null

    companion object {
        /**
         * Request codes for startActivityForResult; onActivityResult claims only these three.
         */
        private const val REQUEST_APP_SETTINGS = 4101
        private const val REQUEST_BATTERY_OPTIMIZATION = 4102
        private const val REQUEST_BATTERY_OPTIMIZATION_EXEMPTION = 4103
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "permission_manager")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Status methods reply at once with success; launcher methods take result and each of their
     * paths replies once. getAndroidVersion returns the raw SDK_INT, e.g. 33 on Android 13.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isBatteryOptimizationDisabled" -> result.success(isBatteryOptimizationDisabled())
            "getPermissionSnapshot" -> result.success(getPermissionSnapshot())
            "requestDisableBatteryOptimization" -> requestDisableBatteryOptimization(result)
            "openBatteryOptimizationSettings" -> openBatteryOptimizationSettings(result)
            "openAppSettings" -> openAppSettings(result)
            "getAndroidVersion" -> result.success(Build.VERSION.SDK_INT)
            else -> result.notImplemented()
        }
    }

    /**
     * Without a context it returns emptySnapshot, so Dart always sees the same five keys.
     */
    private fun getPermissionSnapshot(): Map<String, Boolean> {
        val context = context ?: return emptySnapshot()
        val locationPermission = hasAnyPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Background location is its own runtime permission only from API 29; before that,
        // foreground access covers background, so the foreground result is reused.
        val backgroundLocationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            locationPermission
        }

        val cameraPermission = hasPermission(context, Manifest.permission.CAMERA)

        // POST_NOTIFICATIONS exists as a runtime permission from API 33; older versions read the
        // app's notifications-enabled switch instead.
        val notificationPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        val batteryDisabled = isBatteryOptimizationDisabled()

        return mapOf(
            "location_permission" to locationPermission,
            "background_location_permission" to backgroundLocationPermission,
            "camera_permission" to cameraPermission,
            "notification_permission" to notificationPermission,
            "battery_optimization_disabled" to batteryDisabled
        )
    }

    private fun emptySnapshot(): Map<String, Boolean> {
        return mapOf(
            "location_permission" to false,
            "background_location_permission" to false,
            "camera_permission" to false,
            "notification_permission" to false,
            "battery_optimization_disabled" to false
        )
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * True when at least one is granted, so coarse-only location counts as location permission.
     */
    private fun hasAnyPermission(context: Context, vararg permissions: String): Boolean {
        return permissions.any { hasPermission(context, it) }
    }

    /**
     * Checks run in order: manufacturer short-circuit, standard whitelist, then the heuristic.
     * Each system read catches its own exceptions and falls back to a fixed value, so a failing
     * service does not throw out of the channel call.
     */
    private fun isBatteryOptimizationDisabled(): Boolean {
        val context = context ?: return false
        // Locale.ROOT keeps the lowercase result independent of the device locale, so substring
        // matching behaves the same everywhere; a null manufacturer matches none of the names
        // below.
        val manufacturer = Build.MANUFACTURER?.lowercase(Locale.ROOT) ?: ""
        
        // Vivo and iQOO devices are always treated as unrestricted
        if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
            android.util.Log.d("PermissionManagerPlugin", "Vivo device detected - skipping battery optimization check")
            return true
        }

        val standardWhitelist = try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        } catch (error: Exception) {
            android.util.Log.w("PermissionManagerPlugin", "Unable to read standard battery optimization state", error)
            false
        }

        val backgroundRestricted = isBackgroundRestricted(context)
        val appOpsAllowed = areBackgroundAppOpsAllowed(context)
        // Substring match, so any manufacturer string containing a listed name counts.
        val manufacturerFriendlyDevice = listOf(
            "xiaomi", "redmi", "poco",
            "oppo", "realme", "oneplus", "nothing",
            "huawei", "honor",
            "asus",
            "samsung",
            "tecno", "infinix", "itel"
        ).any { manufacturer.contains(it) }

        // Example: a listed manufacturer with run_in_background allowed, run_any_in_background
        // giving no clear mode, and no background restriction yields true, so the method returns
        // true even when isIgnoringBatteryOptimizations is false.
        val manufacturerHeuristic = manufacturerFriendlyDevice &&
            appOpsAllowed &&
            !backgroundRestricted

        // Besides PowerManager.isIgnoringBatteryOptimizations(), devices from the
        // listed manufacturers count as unrestricted when background restriction
        // is off and background AppOps are allowed.
        val isEffectivelyUnrestricted = standardWhitelist || manufacturerHeuristic
        android.util.Log.d(
            "PermissionManagerPlugin",
            "Battery detection for ${manufacturer}: standardWhitelist=$standardWhitelist" +
                ", backgroundRestricted=$backgroundRestricted, backgroundAppOpsAllowed=$appOpsAllowed" +
                ", manufacturerHeuristic=$manufacturerHeuristic"
        )
        return isEffectivelyUnrestricted
    }

    /**
     * isBackgroundRestricted exists from API 28; older versions and failed reads report not
     * restricted.
     */
    private fun isBackgroundRestricted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.isBackgroundRestricted
        } catch (error: Exception) {
            android.util.Log.w("PermissionManagerPlugin", "Unable to read background restriction state", error)
            false
        }
    }

    /**
     * A denial from either op wins; otherwise an allow from either gives true; when both are
     * unknown the result is false. Example: run_in_background allowed and run_any_in_background
     * ignored gives false.
     */
    private fun areBackgroundAppOpsAllowed(context: Context): Boolean {
        return try {
            val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val uid = context.applicationInfo.uid
            val packageName = context.packageName

            val runInBackground = checkAppOpAllowed(appOpsManager, "android:run_in_background", uid, packageName)
            val runAnyInBackground = checkAppOpAllowed(appOpsManager, "android:run_any_in_background", uid, packageName)

            when {
                runInBackground == false || runAnyInBackground == false -> false
                runInBackground == true || runAnyInBackground == true -> true
                else -> false
            }
        } catch (error: Exception) {
            android.util.Log.w("PermissionManagerPlugin", "Unable to read AppOps background-run state", error)
            false
        }
    }

    /**
     * Returns null, not false, for an unknown op or a mode that is neither allowed nor a denial
     * (such as MODE_DEFAULT), so the caller can tell unknown apart from denied.
     */
    private fun checkAppOpAllowed(appOpsManager: AppOpsManager, op: String, uid: Int, packageName: String): Boolean? {
        val mode = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOpsManager.unsafeCheckOpNoThrow(op, uid, packageName)
            } else {
                @Suppress("DEPRECATION")
                appOpsManager.checkOpNoThrow(op, uid, packageName)
            }
        } catch (error: Exception) {
            android.util.Log.d("PermissionManagerPlugin", "App op $op unavailable: ${error.message}")
            return null
        }

        return when (mode) {
            AppOpsManager.MODE_ALLOWED -> true
            AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ERRORED -> false
            else -> null
        }
    }

    /**
     * Replies true without opening anything when the app already counts as unrestricted by the
     * check above; otherwise opens the exemption request for this package. Replies false with no
     * activity attached.
     */
    private fun requestDisableBatteryOptimization(result: Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.success(false)
            return
        }

        if (isBatteryOptimizationDisabled()) {
            result.success(true)
            return
        }

        val launchIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${currentActivity.packageName}")
        }

        launchSettingsActivity(launchIntent, REQUEST_BATTERY_OPTIMIZATION_EXEMPTION, result)
    }

    private fun openAppSettings(result: Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.success(false)
            return
        }

        val launchIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${currentActivity.packageName}")
        }

        launchSettingsActivity(launchIntent, REQUEST_APP_SETTINGS, result)
    }

    /**
     * While the app is not yet unrestricted it tries the direct exemption request first and falls
     * back to the general list if starting it throws; when already unrestricted it goes straight
     * to the list.
     */
    private fun openBatteryOptimizationSettings(result: Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.success(false)
            return
        }

        if (!isBatteryOptimizationDisabled()) {
            val directExemptionIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${currentActivity.packageName}")
            }

            try {
                // Started directly, not through launchSettingsActivity, because that helper
                // replies false on failure, whereas here a failure must fall through to the list
                // with result still unanswered.
                currentActivity.startActivityForResult(directExemptionIntent, REQUEST_BATTERY_OPTIMIZATION_EXEMPTION)
                result.success(true)
                return
            } catch (error: Exception) {
                android.util.Log.w(
                    "PermissionManagerPlugin",
                    "Direct battery optimization exemption request failed; falling back to settings list",
                    error
                )
            }
        }

        val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        launchSettingsActivity(settingsIntent, REQUEST_BATTERY_OPTIMIZATION, result)
    }

    /**
     * Replies false with no activity or when starting throws (such as when no activity handles the
     * intent), true once the screen starts. True means only that the screen opened; what the user
     * did arrives later through onActivityResult.
     */
    private fun launchSettingsActivity(intent: Intent, requestCode: Int, result: Result) {
        val currentActivity = activity
        if (currentActivity == null) {
            result.success(false)
            return
        }

        try {
            currentActivity.startActivityForResult(intent, requestCode)
            result.success(true)
        } catch (error: Exception) {
            android.util.Log.e("PermissionManagerPlugin", "Failed to open settings for requestCode=$requestCode", error)
            result.success(false)
        }
    }

    /**
     * Both battery codes map to battery_optimization. Returning false for any other code leaves it
     * to other listeners; resultCode is forwarded unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val resultType = when (requestCode) {
            REQUEST_APP_SETTINGS -> "app_settings"
            REQUEST_BATTERY_OPTIMIZATION,
            REQUEST_BATTERY_OPTIMIZATION_EXEMPTION -> "battery_optimization"
            else -> null
        } ?: return false

        channel.invokeMethod(
            "settingsActivityResult",
            mapOf(
                "type" to resultType,
                "resultCode" to resultCode
            )
        )
        return true
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * Registering here lets onActivityResult receive codes from screens started by this plugin;
     * reattaching after a configuration change repeats this on the new binding.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    /**
     * Dropping the activity makes launchers reply false until an activity is attached again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }
}
