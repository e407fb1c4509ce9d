/*
 * Reads a pad's stored sample from the activity's repository and passes it to the native analyzer,
 * returning null when no bytes are stored. MainActivity calls it on the Default dispatcher.
 */
package com.welnoro.drumssampler

import com.welnoro.drumssampler.audio.NativeEngine

internal suspend fun analyzeTrackSampleBytes(
    activity: MainActivity,
    kitId: String,
    trackId: Int
): FloatArray? {
    val bytes = activity.kitRepository.readSampleBytes(kitId, trackId) ?: return null
    return NativeEngine.nativeAnalyzeSample(bytes)
}
