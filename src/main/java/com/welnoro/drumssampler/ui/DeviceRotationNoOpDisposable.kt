/*
 * Effect result that does nothing on disposal, for effects with nothing to release.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.runtime.DisposableEffectResult

class DeviceRotationNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
