/*
 * Pointer input handler whose suspend invoke body is empty, so it returns at once.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object FaderSliderNoOpHandler2 : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
    }
}
