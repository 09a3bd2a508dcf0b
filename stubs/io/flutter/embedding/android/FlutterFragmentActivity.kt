// Stand-in for the Flutter engine's FlutterFragmentActivity: a plain Activity that makes the
// stand-in engine when it is created and hands its activity results to the plugins.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Extends a plain Activity, while Flutter's FlutterFragmentActivity is a FragmentActivity.
 */
open class FlutterFragmentActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    /** Where a subclass sets up its channels and plugins. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flutterEngine.activityPluginBinding.onActivityResult(requestCode, resultCode, data)
    }
}
