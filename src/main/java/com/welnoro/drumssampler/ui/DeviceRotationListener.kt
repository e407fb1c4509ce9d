/*
 * Turns raw sensor orientation degrees into a rotation offset and writes it into a Compose float
 * state, so UI reading that state can counter-rotate; portrait and unknown readings are handled
 * separately.
 */
package com.welnoro.drumssampler.ui

import android.content.Context
import android.hardware.SensorManager
import android.view.OrientationEventListener
import androidx.compose.runtime.MutableFloatState

class DeviceRotationListener(
    context: Context,
    private val compensation: MutableFloatState
) : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

    override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return
        }
        // Snap to the nearest quarter turn; only landscape orientations are compensated.
        val snapped = ((orientation + 45) / 90 * 90) % 360
        // For example, 100 snaps to 90 and yields -90f, while 330 wraps from 360 to 0 and yields
        // 0f.
        val rotation = when (snapped) {
            90 -> -90f
            270 -> -270f
            else -> 0f
        }
        compensation.floatValue = rotation
    }
}
