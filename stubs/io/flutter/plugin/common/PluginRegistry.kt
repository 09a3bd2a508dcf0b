// Stand-in for the Flutter engine's io.flutter.plugin.common.PluginRegistry: only the listener type.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    /** Gets the activity's results; true means the listener handled that request code. */
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
