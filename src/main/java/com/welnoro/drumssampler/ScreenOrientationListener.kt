/*
 * Drives the activity's requested orientation from the device tilt sensor while AUTO mode is
 * active; MainActivity creates, enables and disables it. Readings map to portrait or reverse
 * portrait through fixed angle bands, and the request is only rewritten when the target changes.
 */
package com.welnoro.drumssampler

import android.content.pm.ActivityInfo
import android.hardware.SensorManager
import android.view.OrientationEventListener

class ScreenOrientationListener(private val activity: MainActivity) :
    OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // Angles between the listed bands are ignored so the screen does not flip back and forth.
        val target = when {
            orientation <= 30 || orientation >= 330 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            orientation in 150..210 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            // Both sideways bands also request portrait.
            orientation in 60..120 || orientation in 240..300 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> return
        }
        if (activity.requestedOrientation != target) {
            activity.requestedOrientation = target
        }
    }
}
