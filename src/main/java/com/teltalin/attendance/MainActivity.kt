/*
 * Hosts the Flutter UI and registers four method channels. Through them, Dart code can start and
 * stop a background location service, drain queued locations, query device and power state, open
 * system settings screens, confirm the device credential and set night mode.
 * configureFlutterEngine must run before any channel call, since it creates the helper services,
 * the plugin and every handler. Tracking state lives in the location_tracking preferences, which
 * the start and stop helpers write and the status helpers read. Queued locations live in
 * location_queue and are read and cleared under PersistentLocationService.prefsLock. Screens
 * started for a result report back through onActivityResult.
 */
package com.teltalin.attendance

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.example.cfs_attendence.PermissionManagerPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray

/**
 * Extends FlutterFragmentActivity. Channel handlers run on the main thread, so they can call
 * activity APIs such as startActivityForResult directly.
 */
class MainActivity: FlutterFragmentActivity() {
    /**
     * Each channel name must match the string the Dart side uses. If it does not, the Dart call
     * fails with a missing plugin error and never reaches these handlers.
     */
    private val CHANNEL = "persistent_location_service"
    private val DEVICE_INFO_CHANNEL = "device_info"
    private val OEM_SETTINGS_CHANNEL = "oem_settings"
    private val THEME_CHANNEL = "marka/theme"
    private val TAG = "MainActivity"

    /**
     * Assigned in configureFlutterEngine. Reading any of these lateinit fields before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var batteryOptimizationService: BatteryOptimizationService
     private lateinit var adaptiveBatteryService: AdaptiveBatteryService
    private lateinit var permissionManagerPlugin: PermissionManagerPlugin
    private lateinit var methodChannel: MethodChannel
    private lateinit var deviceInfoChannel: MethodChannel
    /**
     * Nullable rather than lateinit because onActivityResult reads it with a safe call. A result
     * that arrives while it is unset is dropped instead of throwing.
     */
    private var oemSettingsChannel: MethodChannel? = null
    
    /**
     * These request codes only need to differ from each other and from other codes this activity
     * passes to startActivityForResult, so that onActivityResult can route each return.
     */
    private val REQUEST_OEM_AUTOSTART_SETTINGS = 5201
    private val REQUEST_FACE_ID_SETTINGS = 5202
    private val REQUEST_CONFIRM_CREDENTIAL = 5203
    /**
     * Holds the Dart reply for the credential screen currently open; non-null means a check is in
     * flight. At most one is held, which confirmDeviceCredential enforces, and onActivityResult
     * clears it after answering.
     */
    private var pendingCredentialResult: MethodChannel.Result? = null
        /**
         * Called by the embedding when the engine attaches. The super call runs the default engine
         * configuration before the custom handlers below are attached.
         */
        override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
            super.configureFlutterEngine(flutterEngine)
    
            // Both power helpers are built with this activity as context and hooked to the same
            // engine before the channels below are created.
            batteryOptimizationService = BatteryOptimizationService(this)
        batteryOptimizationService.configureFlutterEngine(flutterEngine)
        
        // Adaptive Battery service
        adaptiveBatteryService = AdaptiveBatteryService(this)
        adaptiveBatteryService.configureFlutterEngine(flutterEngine)
        
        // Register PermissionManagerPlugin
        permissionManagerPlugin = PermissionManagerPlugin()
        flutterEngine.plugins.add(permissionManagerPlugin)
        
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        // Dispatches on the method name. Each branch replies exactly once, and unknown names get
        // notImplemented so the Dart future fails instead of waiting forever.
        methodChannel.setMethodCallHandler { call, result ->
                Log.d(TAG, "📞 Method channel call received: ${call.method}")
                when (call.method) {
                    "startBackgroundTracking" -> {
                        // Both arguments are optional strings and may be null; they are passed
                        // through unchecked and stored as given.
                        val employeeId = call.argument<String>("employeeId")
                        val attendanceId = call.argument<String>("attendanceId")
                        Log.d(TAG, "📍 startBackgroundTracking called: employeeId=$employeeId, attendanceId=$attendanceId")
                        // The reply is true once the start intent was sent and the preferences
                        // written without an exception. It does not mean the service is already
                        // running.
                        val success = startBackgroundLocationService(employeeId, attendanceId)
                        Log.d(TAG, "📍 startBackgroundTracking result: $success")
                        result.success(success)
                    }
                    "stopBackgroundTracking" -> {
                        result.success(stopBackgroundLocationService())
                    }
                    "getLocationTrackingStatus" -> {
                        result.success(getLocationTrackingStatus())
                    }
                    "drainLocationQueue" -> {
                        // Returns the queued locations as JSON strings and empties the queue, so
                        // two calls in a row deliver each item only once.
                        result.success(drainLocationQueue())
                    }
                    "isBackgroundTracking" -> {
                        // Combines the is_tracking flag with a freshness check, so this can be
                        // false while getLocationTrackingStatus still reports is_tracking as true.
                        result.success(isBackgroundTrackingActive())
                    }
                    "getLocationUpdateCount" -> {
                        result.success(getLocationUpdateCount())
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }

            // Device info channel for manufacturer detection
            deviceInfoChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, DEVICE_INFO_CHANNEL)
            deviceInfoChannel.setMethodCallHandler { call, result ->
                if (call.method == "getManufacturer") {
                    // Sent exactly as the platform reports it, without the lowercasing that the
                    // manufacturer checks in this class apply.
                    val manufacturer = Build.MANUFACTURER
                    Log.d(TAG, "📱 Device manufacturer: $manufacturer")
                    result.success(manufacturer)
                } else {
                    result.notImplemented()
                }
            }

            // OEM Settings channel for autostart detection and native intents
            oemSettingsChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, OEM_SETTINGS_CHANNEL)
            // Routes settings, instruction and credential requests. The safe call is on the field
            // assigned just above.
            oemSettingsChannel?.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getAutostartStatus" -> {
                        result.success(getAutostartStatus())
                    }
                    "getOEMInstructions" -> {
                        result.success(getOEMInstructions())
                    }
                    "openAutostartSettings" -> {
                        // Replies as soon as a screen is started. What the user did there arrives
                        // later, through the settingsActivityResult call sent from
                        // onActivityResult.
                        result.success(openAutostartSettings())
                    }
                    "openFaceIdSettings" -> {
                        result.success(openFaceIdSettings())
                    }
                    "needsAutostartPermission" -> {
                        result.success(needsAutostartPermission())
                    }
                    "confirmDeviceCredential" -> {
                        val title = call.argument<String>("title")
                        val description = call.argument<String>("description")
                        // Unlike the other branches, no reply is sent here.
                        // confirmDeviceCredential either answers at once or keeps the Result until
                        // the credential screen returns.
                        confirmDeviceCredential(title, description, result)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }

            // Theme channel: sets the app night mode on Android 12+
            // (no-op on older versions).
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, THEME_CHANNEL)
                .setMethodCallHandler { call, result ->
                    when (call.method) {
                        "setNightMode" -> {
                            // setApplicationNightMode exists only from API 31 (S). Older versions
                            // skip it but still reply, so the Dart call completes.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // The argument is a bare Boolean, not a map. Anything else,
                                // including null, counts as false, which selects MODE_NIGHT_NO.
                                val enabled = (call.arguments as? Boolean) ?: false
                                // If getSystemService returns null, the safe call leaves the mode
                                // unchanged and the reply is still success.
                                getSystemService(UiModeManager::class.java)?.setApplicationNightMode(
                                    if (enabled) UiModeManager.MODE_NIGHT_YES else UiModeManager.MODE_NIGHT_NO
                                )
                            }
                            result.success(null)
                        }
                        else -> result.notImplemented()
                    }
                }
        }

    /**
     * Check if device requires autostart permission
     */
    private fun needsAutostartPermission(): Boolean {
        // Matching is by substring on the lowercased manufacturer, so any value that contains a
        // listed token counts as a match.
        val manufacturer = Build.MANUFACTURER.lowercase()
        
        // Exemption: Oppo, vivo and iqoo skip the strict autostart check
        if (manufacturer.contains("oppo")) {
            Log.d(TAG, "🔧 Oppo device detected - skipping strict autostart check")
            return false
        }
        if (manufacturer.contains("vivo") || 
            manufacturer.contains("iqoo")) {
            Log.d(TAG, "🔧 Vivo device detected - skipping strict autostart check")
            return false
        }
        
        // Any manufacturer with none of these tokens, including an empty string, yields false.
        // getAutostartStatus then reports it as already enabled without querying any system
        // service.
        val requiresAutostart = manufacturer.contains("xiaomi") ||
                                manufacturer.contains("redmi") ||
                                manufacturer.contains("realme") ||
                                manufacturer.contains("oneplus") ||
                                manufacturer.contains("nothing") ||
                                manufacturer.contains("huawei") ||
                                manufacturer.contains("honor") ||
                                manufacturer.contains("asus") ||
                                manufacturer.contains("samsung") ||
                                manufacturer.contains("tecno") ||
                                manufacturer.contains("infinix") ||
                                manufacturer.contains("itel")
        
        Log.d(TAG, "🔧 Device manufacturer: $manufacturer, requires autostart: $requiresAutostart")
        return requiresAutostart
    }

    /**
     * Check if autostart permission is enabled (heuristic)
     */
    private fun getAutostartStatus(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()

        // If device does not require autostart, consider it already "enabled" for UX purposes
        if (!needsAutostartPermission()) return true

        // All three signals are gathered up front. Each helper returns false when its service call
        // throws, so a failure reads as not disabled, not restricted and not allowed respectively.
        val batteryOptimizationDisabled = isBatteryOptimizationDisabled()
        val backgroundRestricted = isBackgroundRestricted()
        val backgroundAppOpsAllowed = areBackgroundAppOpsAllowed()

        // OEMs for which any single background signal is accepted.
        val aggressiveOems = listOf(
            "oneplus",
            "nothing",
            "samsung",
            "google",
            "pixel",
            "motorola",
            "moto",
            "nokia",
            "sony",
            "lg"
        )

        // Logs the raw signals before any rule is applied, so the chosen branch can be
        // reconstructed from the three values.
        Log.d(
            TAG,
            "Autostart detection for $manufacturer: " +
                "batteryOptimizationDisabled=$batteryOptimizationDisabled, " +
                "backgroundRestricted=$backgroundRestricted, " +
                "backgroundAppOpsAllowed=$backgroundAppOpsAllowed"
        )

        // Strongest case: background ops not denied and no user background restriction. This
        // accepts whatever the battery optimization state is.
        if (backgroundAppOpsAllowed && !backgroundRestricted) {
            return true
        }

        // Manufacturers in the list use the lenient rule. All others fall through to the strict
        // default: with ops denied, that default needs both optimization disabled and no
        // restriction. Example: ops false, optimization true, restricted true gives false || (true
        // && false) = false.
        if (aggressiveOems.any { manufacturer.contains(it) }) {
            // Here any one favourable signal is enough. Example: ops false, optimization true,
            // restricted true gives false || true || false = true, where the strict default would
            // say false.
            return backgroundAppOpsAllowed ||
                batteryOptimizationDisabled ||
                !backgroundRestricted
        }

        // Default for other OEMs: background app ops allowed OR unrestricted battery without background restriction
        return backgroundAppOpsAllowed || (batteryOptimizationDisabled && !backgroundRestricted)
    }

    /**
     * Visible to the whole module, unlike the other checks. PowerManager reports whether this
     * package is exempt from battery optimization; true means optimization is off for the app.
     */
    internal fun isBatteryOptimizationDisabled(): Boolean {
        return try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(packageName)
        } catch (e: Exception) {
            Log.w(TAG, "Unable to read battery optimization state", e)
            false
        }
    }

    private fun isBackgroundRestricted(): Boolean {
        // ActivityManager.isBackgroundRestricted exists only from API 28 (P). Older versions are
        // reported as unrestricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false

        return try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            am.isBackgroundRestricted
        } catch (e: Exception) {
            Log.w(TAG, "Unable to read background restriction state", e)
            false
        }
    }

    /**
     * Reads two app ops for this app's uid and package. An op counts against the app only when it
     * is explicitly denied.
     */
    private fun areBackgroundAppOpsAllowed(): Boolean {
        return try {
            val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val uid = applicationInfo.uid
            val runInBackground = checkAppOpAllowed(appOps, "android:run_in_background", uid)
            // Example: run_in_background ALLOWED (true) and run_any_in_background at default
            // (null) gives true && true, so the app is allowed. If either op is IGNORED or ERRORED
            // (false), the result is false.
            val runAnyInBackground = checkAppOpAllowed(appOps, "android:run_any_in_background", uid)

            // Allowed unless either op is explicitly denied.
            runInBackground != false && runAnyInBackground != false
        } catch (e: Exception) {
            // Any failure, such as a failed cast or service error, counts as not allowed. That
            // pushes getAutostartStatus onto its stricter rules.
            Log.w(TAG, "Unable to read AppOps background-run state", e)
            false
        }
    }

    /**
     * Maps an op mode to a three-way answer: true for allowed, false for ignored or errored. Any
     * other mode, such as default or foreground, gives null, as does a lookup failure.
     */
    private fun checkAppOpAllowed(appOps: AppOpsManager, op: String, uid: Int): Boolean? {
        return try {
            // unsafeCheckOpNoThrow is the API 29 (Q) name for the string-op check. Both variants
            // return a mode instead of throwing a SecurityException.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(op, uid, packageName)
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(op, uid, packageName)
            }

            when (mode) {
                AppOpsManager.MODE_ALLOWED -> true
                AppOpsManager.MODE_IGNORED,
                AppOpsManager.MODE_ERRORED -> false
                else -> null
            }
        } catch (e: Exception) {
            // An op name this platform version does not know lands here. Returning null lets the
            // caller treat that op as not denied.
            Log.d(TAG, "App op $op unavailable: ${e.message}")
            null
        }
    }

    /**
     * Get step-by-step instructions for enabling autostart based on manufacturer
     */
    private fun getOEMInstructions(): Map<String, String> {
        // Branches are tested top to bottom and the first substring match wins. A string
        // containing two tokens gets the earlier entry.
        val manufacturer = Build.MANUFACTURER.lowercase()
        
        // Every branch returns the same three keys. alternativeSteps may hold several options
        // separated by newline characters, for the Dart side to show.
        return when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> mapOf(
                "manufacturer" to "Xiaomi/Redmi",
                "steps" to "Settings → Autostart → Marka: On. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Manage apps → Marka → Autostart: On"
            )
            manufacturer.contains("oppo") -> mapOf(
                "manufacturer" to "Oppo",
                "steps" to "Settings → Marka → Allow auto startup: On. Then come back here.",
                "alternativeSteps" to "Settings → App Management → App List → Marka → Allow autostart: On"
            )
            manufacturer.contains("realme") -> mapOf(
                "manufacturer" to "Realme",
                "steps" to "Settings → Marka → Auto startup: On. Then come back here.",
                "alternativeSteps" to "Settings → App Management → App List → Marka → Auto startup: On"
            )
            manufacturer.contains("vivo") || manufacturer.contains("iqoo") -> mapOf(
                "manufacturer" to "Vivo/iQOO",
                "steps" to "Settings → Background power consumption → Marka → Allow background running. Then come back here.",
                "alternativeSteps" to "OriginOS and FuntouchOS 12+: Settings → Battery → Background power consumption → Marka → Allow\nOlder FuntouchOS: Settings → More Settings → Applications → Autostart → Marka: On\nAny version: Settings → Apps → Marka → Battery → Allow background activity: On"
            )
            manufacturer.contains("oneplus") -> mapOf(
                "manufacturer" to "OnePlus",
                "steps" to "Settings → Marka → Allow auto-start: On, Battery: Don't optimize. Then come back here.",
                "alternativeSteps" to "Settings → Battery → Battery optimization → All apps → Marka → Don't optimize\nSettings → Apps → App management → Marka → Battery → Allow background activity: On"
            )
            manufacturer.contains("nothing") -> mapOf(
                "manufacturer" to "Nothing",
                "steps" to "Settings → Marka → Battery → Unrestricted. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Marka → Battery → Unrestricted\nOptional: Settings → Battery → Adaptive preferences → Adaptive Battery: Off"
            )
            manufacturer.contains("huawei") || manufacturer.contains("honor") -> mapOf(
                "manufacturer" to "Huawei/Honor",
                "steps" to "Settings → Marka → Auto-launch: On. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Apps → Marka → App launch → Manage manually: all On"
            )
            manufacturer.contains("asus") -> mapOf(
                "manufacturer" to "Asus",
                "steps" to "Settings → Marka → Auto-start: On. Then come back here.",
                "alternativeSteps" to "Settings → Power Manager → Mobile Manager → Auto-start Manager → Marka: On"
            )
            manufacturer.contains("samsung") -> mapOf(
                "manufacturer" to "Samsung",
                "steps" to "Settings → Marka → Allow background activity: On. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Marka → Battery → Allow background activity: On\nSettings → Battery → Background usage limits → Never sleeping apps → add Marka"
            )
            manufacturer.contains("google") || manufacturer.contains("pixel") -> mapOf(
                "manufacturer" to "Google Pixel",
                "steps" to "Settings → Marka → Battery → Unrestricted. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Marka → Battery → Unrestricted"
            )
            manufacturer.contains("nokia") -> mapOf(
                "manufacturer" to "Nokia",
                "steps" to "Settings → Marka → Battery → Don't optimize. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Marka → Battery → Don't optimize"
            )
            manufacturer.contains("motorola") || manufacturer.contains("moto") -> mapOf(
                "manufacturer" to "Motorola",
                "steps" to "Settings → Marka → Battery → Unrestricted. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Marka → Battery → Unrestricted"
            )
            manufacturer.contains("sony") -> mapOf(
                "manufacturer" to "Sony",
                "steps" to "Settings → Marka → Battery optimization → Don't optimize. Then come back here.",
                "alternativeSteps" to "Settings → Battery → STAMINA mode → Apps exempted → add Marka"
            )
            manufacturer.contains("lg") -> mapOf(
                "manufacturer" to "LG",
                "steps" to "Settings → Marka → Battery optimization → Don't optimize. Then come back here.",
                "alternativeSteps" to "Settings → Battery → Battery usage → Ignore optimizations → Marka"
            )
            manufacturer.contains("lenovo") -> mapOf(
                "manufacturer" to "Lenovo",
                "steps" to "Settings → Marka → Background running: On. Then come back here.",
                "alternativeSteps" to "Settings → Battery → Manage background apps → Marka: On"
            )
            manufacturer.contains("meizu") -> mapOf(
                "manufacturer" to "Meizu",
                "steps" to "Settings → Marka → Background Running: On, High performance. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Permissions → Background Running → Marka: On"
            )
            manufacturer.contains("zte") -> mapOf(
                "manufacturer" to "ZTE",
                "steps" to "Settings → Marka → Auto-run: On, Battery: Don't optimize. Then come back here.",
                "alternativeSteps" to "Settings → Power Manager → Auto-run Manager → Marka: On"
            )
            // Anything unmatched falls to the generic entry after this one. Its manufacturer label
            // is the raw Build.MANUFACTURER with the first character uppercased, so xyz becomes
            // Xyz.
            manufacturer.contains("tecno") || manufacturer.contains("infinix") || manufacturer.contains("itel") -> mapOf(
                "manufacturer" to "Tecno/Infinix/Itel",
                "steps" to "Phone Master → Permission Management → Autostart → Marka: On. Then come back here.",
                "alternativeSteps" to "Phone Master → Permission Management → Autostart → Marka: On\nPhone Master → Battery → Background Data → Marka: Allow"
            )
            else -> mapOf(
                "manufacturer" to Build.MANUFACTURER.replaceFirstChar { it.uppercase() },
                "steps" to "Settings → Apps → Marka → Battery → Unrestricted, and Autostart or Background activity: On if you see them. Then come back here.",
                "alternativeSteps" to "Settings → Apps → Marka → Battery → Unrestricted"
            )
        }
    }

    /**
     * Open manufacturer-specific autostart settings.
     * Tries multiple intents per manufacturer; each unresolved or failing intent is logged.
     */
    private fun openAutostartSettings(): Boolean {
        val manufacturer = Build.MANUFACTURER.lowercase()
        Log.d(TAG, "🔧 Opening autostart settings for manufacturer: $manufacturer")
        
        // Candidate screens in preference order. The loop below starts the first one that resolves
        // and launches, so the order decides which screen the user sees.
        val intents = mutableListOf<Intent>()
        
        // Only the first matching branch adds candidates. A manufacturer with no branch gets only
        // the common app details entry appended after this block.
        when {
            manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> {
                // MIUI: Security Center → Autostart management
                intents.add(Intent().apply {
                    // An explicit component names one activity in a system app. When that app or
                    // activity is absent, resolveActivity returns null and the entry is skipped.
                    component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                })
            }
            manufacturer.contains("oppo") -> {
                intents.add(Intent().apply {
                    component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")
                })
            }
            manufacturer.contains("realme") -> {
                intents.add(Intent().apply {
                    component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
                })
            }
            manufacturer.contains("vivo") || manufacturer.contains("iqoo") -> {
                intents.add(Intent().apply {
                    component = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.vivo.systemui", "com.vivo.systemui.batterysettings.BatteryActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.HighPowerAppsActivity")
                })
                // This branch adds the app's own details screen, addressed by a package: URI, at
                // the end of its vendor list. The common entry appended after the when follows it.
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
            }
            manufacturer.contains("oneplus") -> {
                intents.add(Intent().apply {
                    component = ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListAct")
                })
            }
            manufacturer.contains("nothing") -> {
                // Nothing OS: app details, then battery optimization settings
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
                intents.add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            manufacturer.contains("huawei") -> {
                // EMUI/Harmony: Phone Manager → Startup manager
                intents.add(Intent().apply {
                    component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
                })
            }
            manufacturer.contains("honor") -> {
                // MagicOS: Phone Manager → Startup manager
                intents.add(Intent().apply {
                    component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
                })
            }
            manufacturer.contains("asus") -> {
                // ZenFone: Mobile Manager → Autostart manager
                intents.add(Intent().apply {
                    component = ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.powersaver.PowerSaverSettings")
                })
            }
            manufacturer.contains("samsung") -> {
                // One UI: app details, then battery settings
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity")
                })
            }
            manufacturer.contains("google") || manufacturer.contains("pixel") -> {
                // Pixel: app details + battery optimization
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
                intents.add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            manufacturer.contains("nokia") -> {
                // HMD: Power saver settings
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity")
                })
            }
            manufacturer.contains("motorola") || manufacturer.contains("moto") -> {
                // Moto: app details + battery optimization
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
                intents.add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            manufacturer.contains("sony") -> {
                // Xperia
                intents.add(Intent().apply {
                    component = ComponentName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity")
                })
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
            }
            manufacturer.contains("lg") -> {
                // LG
                intents.add(Intent().apply {
                    component = ComponentName("com.lge.splitwindow", "com.lge.splitwindow.dynamicload.DynamicLoadPackagesActivity")
                })
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
            }
            manufacturer.contains("lenovo") -> {
                // Lenovo: high power applications
                intents.add(Intent().apply {
                    component = ComponentName("com.lenovo.powersetting", "com.lenovo.powersetting.ui.Settings\$HighPowerApplicationsActivity")
                })
                intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:$packageName")
                })
            }
            manufacturer.contains("meizu") -> {
                // Meizu: Background running
                intents.add(Intent().apply {
                    component = ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC")
                })
            }
            manufacturer.contains("zte") -> {
                // ZTE: Auto-run manager
                intents.add(Intent().apply {
                    component = ComponentName("com.zte.heartyservice", "com.zte.heartyservice.autorun.AppAutoRunManager")
                })
            }
            manufacturer.contains("tecno") || manufacturer.contains("infinix") || manufacturer.contains("itel") -> {
                // Tecno/Infinix/Itel: HiOS autostart
                intents.add(Intent().apply {
                    component = ComponentName("com.transsion.phonemanager", "com.transsion.phonemanager.permission.PermissionActivity")
                })
                intents.add(Intent().apply {
                    component = ComponentName("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity")
                })
            }
        }
        
        // Always add app details settings as last resort
        intents.add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The common last-resort entry is added for every manufacturer, so the list is never
            // empty. Where a branch already added the same details intent, the copy resolves the
            // same way.
            data = Uri.parse("package:$packageName")
        })

        // Example: three vendor entries plus the common one make four intents. If #1 and #2 do not
        // resolve and #3 starts, the log names intent #3 and the method returns true without
        // trying #4.
        for ((index, intent) in intents.withIndex()) {
            try {
                // SINGLE_TOP is added to each candidate before resolving. It does not change which
                // activity resolves.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // resolveActivity returns null when no installed activity matches, which avoids an
                // ActivityNotFoundException for absent vendor screens.
                if (intent.resolveActivity(packageManager) == null) {
                    Log.d(TAG, "⚠️ Intent #${index + 1} has no matching activity for $manufacturer")
                    continue
                }

                // Started for a result, so onActivityResult can tell Dart when the user comes
                // back. An exception here, such as a SecurityException from a non-exported
                // activity, is caught and the next candidate is tried.
                startActivityForResult(intent, REQUEST_OEM_AUTOSTART_SETTINGS)
                Log.d(TAG, "✅ Settings opened successfully with intent #${index + 1} for $manufacturer")
                return true
            } catch (e: Exception) {
                Log.d(TAG, "⚠️ Intent #${index + 1} failed for $manufacturer: ${e.message}")
                continue
            }
        }

        try {
            // The final fallback opens the top-level Settings screen without a resolve check. Only
            // an exception here makes the method return false.
            startActivityForResult(Intent(Settings.ACTION_SETTINGS), REQUEST_OEM_AUTOSTART_SETTINGS)
            Log.d(TAG, "ℹ️ Opened general settings as ultimate fallback")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "❌ All attempts to open settings failed: ${e.message}")
        }

        return false
    }

    /**
     * Open the Settings app for Face ID setup
     * Returns true if successful, false otherwise
     */
    private fun openFaceIdSettings(): Boolean {
        Log.d(TAG, "🔧 Opening Settings app")
        
        try {
            // Opens the top-level Settings screen, not a specific biometric page. The return is
            // reported to Dart with the type face_id.
            val settingsIntent = Intent(Settings.ACTION_SETTINGS)
            startActivityForResult(settingsIntent, REQUEST_FACE_ID_SETTINGS)
            Log.d(TAG, "✅ Settings app opened successfully")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error opening Settings: ${e.message}", e)
            return false
        }
    }

    private fun confirmDeviceCredential(title: String?, description: String?, result: MethodChannel.Result) {
        // Rejects a second request while one is pending. A held Result is therefore never
        // overwritten and never left unanswered by a newer call.
        if (pendingCredentialResult != null) {
            result.error("in_progress", "Credential check already showing", null)
            return
        }

        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        // The platform returns null when no secure lock screen is set. The safe call also yields
        // null if the keyguard service is unavailable.
        val intent = keyguardManager?.createConfirmDeviceCredentialIntent(title, description)
        // Replying null lets Dart tell no credential configured apart from false, which means the
        // user did not confirm.
        if (intent == null) {
            // No secure lock screen available; report null.
            result.success(null)
            return
        }

        // The Result is stored before the screen launches, so onActivityResult can complete it.
        // Only that callback clears the field.
        pendingCredentialResult = result
        startActivityForResult(intent, REQUEST_CONFIRM_CREDENTIAL)
    }

    /**
     * Routes returns from screens this activity launched. Unrelated request codes only go through
     * the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CONFIRM_CREDENTIAL -> {
                // Only RESULT_OK counts as confirmed; any other code, such as a cancel, replies
                // false. Clearing the field afterwards allows the next request.
                pendingCredentialResult?.success(resultCode == Activity.RESULT_OK)
                pendingCredentialResult = null
            }
            REQUEST_OEM_AUTOSTART_SETTINGS,
            REQUEST_FACE_ID_SETTINGS -> {
                // Both settings codes share one path and differ only in the type label sent to
                // Dart.
                val settingsType = if (requestCode == REQUEST_OEM_AUTOSTART_SETTINGS) {
                    "autostart"
                } else {
                    "face_id"
                }
                // Pushes the outcome from native code to Dart on the OEM channel. It passes no
                // reply callback, and it is skipped if the channel was never created.
                oemSettingsChannel?.invokeMethod(
                    "settingsActivityResult",
                    mapOf(
                        "type" to settingsType,
                        "resultCode" to resultCode
                    )
                )
            }
        }
    }

    /**
     * Sends START_TRACKING with both IDs to PersistentLocationService, then records the session in
     * the location_tracking preferences. Any exception yields false.
     */
    private fun startBackgroundLocationService(employeeId: String?, attendanceId: String?): Boolean {
        return try {
            Log.d(TAG, "🚀 Starting background location service for employee: $employeeId, attendanceId: $attendanceId")
            
            val intent = Intent(this, PersistentLocationService::class.java).apply {
                action = "START_TRACKING"
                putExtra("employee_id", employeeId)
                putExtra("attendance_id", attendanceId)
            }
            
            Log.d(TAG, "📤 Calling startForegroundService/startService...")
            // From API 26 (O) the service is started with startForegroundService. The service must
            // then call startForeground promptly, or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
                Log.d(TAG, "✅ startForegroundService() called (Android O+)")
            } else {
                startService(intent)
                Log.d(TAG, "✅ startService() called (Android < O)")
            }
            
            // Store preference
            getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_tracking", true)
                .putString("employee_id", employeeId)
                .putString("attendance_id", attendanceId)
                .putLong("start_time", System.currentTimeMillis())
                .apply()
            
            // The preference write above uses apply(), so the disk write is asynchronous. Readers
            // in this class see the new values at once through the same preferences. start_time
            // holds the wall-clock milliseconds that uptime_minutes is later measured from.
            Log.d(TAG, "✅ Background location service intent sent successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error starting background location service: ${e.message}", e)
            false
        }
    }

    /**
     * Delivers STOP_TRACKING through startService rather than stopService. Acting on it is left to
     * the service's handling of that action. The method then clears the session keys.
     */
    private fun stopBackgroundLocationService(): Boolean {
        return try {
            Log.d(TAG, "Stopping background location service")
            
            val intent = Intent(this, PersistentLocationService::class.java).apply {
                action = "STOP_TRACKING"
            }
            
            startService(intent)
            
            // Update preference
            getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("is_tracking", false)
                .remove("employee_id")
                .remove("attendance_id")
                .remove("start_time")
                .apply()
            
            // is_tracking is set false and the IDs and start time removed. update_count and
            // last_update_time stay as they were, so getLocationTrackingStatus still reports the
            // old counters.
            Log.d(TAG, "Background location service stopped successfully")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping background location service: ${e.message}")
            false
        }
    }

    /**
     * True only when is_tracking is set and last_update_time is under 5 * 60 * 1000 = 300000 ms
     * old. Example: an update 200000 ms ago gives true; exactly 300000 ms gives false. Nothing in
     * this class writes last_update_time; when the key is absent, the default 0 makes the age huge
     * and the result false.
     */
    private fun isBackgroundTrackingActive(): Boolean {
        return try {
            val preferences = getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
            val isTracking = preferences.getBoolean("is_tracking", false)
            val lastUpdateTime = preferences.getLong("last_update_time", 0L)
            val currentTime = System.currentTimeMillis()
            
            // Check if tracking is on and last update was within last 5 minutes
            isTracking && (currentTime - lastUpdateTime) < 5 * 60 * 1000
        } catch (e: Exception) {
            Log.e(TAG, "Error checking tracking status: ${e.message}")
            false
        }
    }

    /**
     * Snapshot of the session for Dart. Null IDs become empty strings because the map values are
     * non-null Any. uptime_minutes uses integer division, so a start 599999 ms ago gives 9; it is
     * 0 when no start time is stored.
     */
    private fun getLocationTrackingStatus(): Map<String, Any> {
        return try {
            val preferences = getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
            val isTracking = preferences.getBoolean("is_tracking", false)
            val employeeId = preferences.getString("employee_id", null)
            val attendanceId = preferences.getString("attendance_id", null)
            val startTime = preferences.getLong("start_time", 0L)
            val lastUpdateTime = preferences.getLong("last_update_time", 0L)
            val updateCount = preferences.getInt("update_count", 0)
            
            mapOf(
                "is_tracking" to isTracking,
                "employee_id" to (employeeId ?: ""),
                "attendance_id" to (attendanceId ?: ""),
                "start_time" to startTime,
                "last_update_time" to lastUpdateTime,
                "update_count" to updateCount,
                "uptime_minutes" to if (startTime > 0) (System.currentTimeMillis() - startTime) / (60 * 1000) else 0L
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error getting tracking status: ${e.message}")
            // On failure the map holds only is_tracking and an error message, so Dart must not
            // expect the other keys.
            mapOf("is_tracking" to false, "error" to (e.message ?: "Unknown error"))
        }
    }

    /**
     * Reads and clears the location_queue preferences as one step under
     * PersistentLocationService.prefsLock. Code that synchronizes on the same lock cannot add an
     * item between the read and the removal, so no item is lost that way.
     */
    private fun drainLocationQueue(): List<String> {
        return try {
            synchronized(PersistentLocationService.prefsLock) {
                val preferences = getSharedPreferences("location_queue", Context.MODE_PRIVATE)
                // A missing key or an empty JSON array returns an empty list and leaves the
                // preferences untouched.
                val locationsJson = preferences.getString("locations_json", null)
                
                if (locationsJson != null) {
                    val locationsArray = JSONArray(locationsJson)
                    
                    if (locationsArray.length() > 0) {
                            // Convert to list of strings for Flutter
                            val locationsList = mutableListOf<String>()
                            for (i in 0 until locationsArray.length()) {
                                // Each element must be a JSON object and is re-serialized to one
                                // compact string, so [{"lat":1},{"lat":2}] yields two strings. A
                                // non-object element throws, the catch returns an empty list, and
                                // the stored queue is kept.
                                locationsList.add(locationsArray.getJSONObject(i).toString())
                            }
                            
                            // Clear the queue after reading
                            preferences.edit()
                                .remove("locations_json")
                                .putLong("queue_drained_at", System.currentTimeMillis())
                                .commit()
                            
                            // The removal above uses commit(), which writes synchronously before
                            // the lock is released. It also stamps queue_drained_at with the
                            // current time.
                            Log.d(TAG, "📤 Drained ${locationsList.size} queued locations to Flutter")
                            // Returning inside synchronized releases the lock and exits the
                            // function with the drained list.
                            return locationsList
                    }
                }
                emptyList()
            }
        } catch (e: Exception) {
            // Any parse or storage failure returns an empty list. The queue key is removed only
            // after every element has been read.
            Log.e(TAG, "Error draining location queue: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Reads update_count from the tracking preferences and returns 0 when it is unset; this class
     * never increments it.
     */
    private fun getLocationUpdateCount(): Int {
        return try {
            val preferences = getSharedPreferences("location_tracking", Context.MODE_PRIVATE)
            preferences.getInt("update_count", 0)
        } catch (e: Exception) {
            Log.e(TAG, "Error getting update count: ${e.message}")
            0
        }
    }

    /**
     * On each resume this logs the result of isBackgroundTrackingActive. It neither restarts
     * tracking nor changes stored state.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "MainActivity resumed")
        
        // Log whether tracking is still active
        if (isBackgroundTrackingActive()) {
            Log.d(TAG, "Location tracking is active")
        } else {
            Log.d(TAG, "Location tracking is not active")
        }
    }

    /**
     * Only logs. The service and the stored preferences are left as they are when the activity is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "MainActivity destroyed")
    }
}
