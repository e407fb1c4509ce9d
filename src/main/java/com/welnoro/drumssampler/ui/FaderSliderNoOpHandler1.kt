package com.welnoro.drumssampler.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * No-op pointer input handlers used by the fader slider.
 */
internal object FaderSliderNoOpHandler1 : PointerInputEventHandler {
    /**
     * Returns at once without reading any pointer events.
     */
    override suspend fun PointerInputScope.invoke() {
    }
}
