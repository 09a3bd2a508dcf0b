/*
 * Test support that builds MainActivity under Robolectric, once per instance, and drives it from
 * both sides. Calls from Dart go in through the activity engine's messenger. After each call the
 * harness starts every service the app queued, and records each start or stop as a line in
 * serviceEvents. location(), returnFromScreen() and boot() play the device's part. All of them
 * work on a main looper that the harness advances itself.
 */
package com.teltalin.attendance

import android.app.KeyguardManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/**
 * Launches MainActivity under Robolectric and plays what surrounds it: the Dart side, which calls
 * the channels through the stand-in engine's messenger, and the device, which runs the services
 * that the app starts, reports location fixes, returns from screens and reboots.
 */
class AppHarness {
    val application = RuntimeEnvironment.getApplication()

    init {
        // As on a device, a start for a screen that no installed app has throws; the Settings app
        // has the standard screens that the app opens.
        shadowOf(application).checkActivities(true)
        // One component answers every action. A test can therefore clear its filters later and
        // install a narrower set, as the battery optimization fallback test does.
        installScreen(
            ComponentName("com.android.settings", "com.android.settings.Settings"),
            Settings.ACTION_SETTINGS,
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Intent.ACTION_POWER_USAGE_SUMMARY,
            KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL
        )
    }

    /**
     * Kotlin runs initializers in declaration order, so the init block above has already installed
     * the screens when setup() takes the activity through create, start and resume.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val messenger: BinaryMessenger = activity.flutterEngine.dartExecutor.binaryMessenger

    /** What happened to the services, one line an event, oldest first. */
    val serviceEvents = mutableListOf<String>()
    /**
     * Services are keyed by class name, so a second start of a running service reuses its
     * controller instead of building another instance. Insertion order also sets the order of the
     * reboot lines.
     */
    private val runningServices = LinkedHashMap<String, ServiceController<out Service>>()
    /**
     * One counter is shared by all services, so every startCommand gets a new id, starting at 1.
     */
    private var startId = 0

    /** A call from Dart; the services that it started run before the reply is returned. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.callFromDart(channel, method, arguments)
        // Services are run before the reply is returned, so a test can check isRunning right after
        // a call that started or stopped one.
        runStartedServices()
        return reply
    }

    /** Installs the screen [component], answering [actions] with or without a package: URI. */
    fun installScreen(component: ComponentName, vararg actions: String) {
        val packageManager = shadowOf(application.packageManager)
        packageManager.addActivityIfNotPresent(component)
        for (action in actions) {
            // Each action gets two filters, one with no data and one with the package scheme. An
            // intent that carries a package: URI only matches a filter that declares that scheme.
            for (scheme in listOf(null, "package")) {
                packageManager.addIntentFilterForActivity(component, IntentFilter(action).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    scheme?.let { addDataScheme(it) }
                })
            }
        }
    }

    /** What native code sent to Dart since the last look, as "channel method arguments". */
    fun takeSentToDart(): List<String> =
        messenger.sentToDart.map { (channel, call) -> "$channel $call" }.also { messenger.sentToDart.clear() }

    /**
     * True from the start that created the service until a stopSelf or a reboot removes it.
     */
    fun isRunning(service: Class<out Service>) = runningServices.containsKey(service.name)

    /** A minute passes and the device's GPS provider reports a fix. */
    fun location(latitude: Double, longitude: Double) {
        // Advancing the main looper by a minute lets the service's one-minute request interval
        // pass before the next location is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // Provider, accuracy and both clocks are all set. The time set here is what the service
        // stores as the entry's timestamp.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        // Idling delivers the listener callback queued on the main looper, so the entry is already
        // in the queue when location() returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The screen that the app opened last returns [resultCode]; only a screen opened for a result
     * reaches onActivityResult with its request code. Returns that screen's intent, or null when
     * no screen is open.
     */
    fun returnFromScreen(resultCode: Int): Intent? {
        val shadowActivity = shadowOf(activity)
        // Robolectric keeps the started screens as a stack: the next one is the newest.
        val screen = shadowActivity.nextStartedActivityForResult ?: return null
        // The popped intent is returned so a test can check which screen the app chose, for
        // example the app details screen it falls back to.
        shadowActivity.receiveResult(screen.intent, resultCode, null)
        return screen.intent
    }

    /** The device restarts: running services end and BOOT_COMPLETED reaches the app. */
    fun boot() {
        // Controllers are destroyed first so each service's onDestroy runs, as it would at a real
        // shutdown. Then one line per service is logged, in start order.
        runningServices.values.forEach { it.destroy() }
        runningServices.keys.forEach { serviceEvents.add("${it.substringAfterLast('.')} ended by the reboot") }
        runningServices.clear()
        // Whatever the app's boot receiver starts is only queued. The idle and runStartedServices
        // that follow turn it into a running service.
        application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        runStartedServices()
    }

    /** Creates and starts each service that the app asked for, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices() {
        while (true) {
            // The loop runs until Robolectric's queue of started services is empty, so a service
            // started while another was being handled is run too.
            val intent = shadowOf(application).nextStartedService ?: break
            // Started intents are taken to be explicit. The class name serves both as the map key
            // and, through Class.forName, as the class to build.
            val name = intent.component!!.className
            val controller = runningServices.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // withIntent makes the service's intent the newest start. The flags are always 0, so
            // no start looks like a redelivery.
            controller.withIntent(intent).startCommand(0, ++startId)
            // A service that called stopSelf while handling this command is destroyed and
            // forgotten. For example, STOP_TRACKING yields the line "PersistentLocationService got
            // STOP_TRACKING: stopped".
            val state = if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                runningServices.remove(name)
                "stopped"
            } else {
                "running"
            }
            serviceEvents.add("${name.substringAfterLast('.')} got ${intent.action}: $state")
        }
    }
}
