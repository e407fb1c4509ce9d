package com.welnoro.drumssampler.audio

/**
 * Defaults for slot, icon, backgroundColorIndex and safe match those in KitSummary.
 */
data class Kit(
    val id: String,
    val name: String,
    val slot: Int = 0,
    val masterVolumeDb: Float = 0f,
    val tracks: List<KitTrack>,
    val bassSettings: FmBassSettings = FmBassSettings(),
    val reverbTime: Float = 0.25f,
    val reverbHfDamping: Float = 0.75f,
    val reverbLfDamping: Float = 0.75f,
    val icon: KitIcon = KitIcon.NONE,
    val backgroundColorIndex: Int = 0,
    val safe: Boolean = false
)
