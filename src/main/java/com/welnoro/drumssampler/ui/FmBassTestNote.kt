/*
 * Suspends while forwarding the bass settings and note to playFmTestNote unchanged.
 */
package com.welnoro.drumssampler.ui

import com.welnoro.drumssampler.audio.FmBassSettings

internal suspend fun playFmBassTestNote(bassSettings: FmBassSettings, note: Int) {
    playFmTestNote(bassSettings, note)
}
