/*
 * Stops the rotation listener's sensor callbacks when a Compose disposable effect leaves
 * composition.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.runtime.DisposableEffectResult

class DeviceRotationListenerDisposable(
    private val listener: DeviceRotationListener
) : DisposableEffectResult {
    override fun dispose() {
        listener.disable()
    }
}
