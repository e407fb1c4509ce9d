/*
 * Plays a test note by calling playFmTestNote with the given settings and the fixed value 36.
 */
package com.welnoro.drumssampler.ui

import com.welnoro.drumssampler.audio.FmBassSettings

internal suspend fun playBassTestNote(bassSettings: FmBassSettings) = playFmTestNote(bassSettings, 36)
