/*
 * Describes a drum kit and its 24-pad layout, and converts levels between decibels and linear
 * gain. A mute sentinel stands in for zero gain in both directions.
 */
package com.welnoro.drumssampler.audio

import kotlin.math.log10
import kotlin.math.pow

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

const val PADS_PER_KIT = 24
const val KIT_SWITCH_TRACK_ID = 23
const val LOW_CUT_TRACK_ID = 0
/** Level returned for silence, since zero gain has no finite dB value. */
const val MUTE_DB = -1000f
private val sr18DrumNotes = intArrayOf(33, 31, 37, 42, 46, 84, 48, 47, 43, 49, 51, 55)
private val sr18PercNotes = intArrayOf(60, 61, 63, 64, 62, 75, 67, 68, 65, 66, 69, 80)

/** Velocities used on the kit-switch track. */
val KIT_SWITCH_VELOCITIES = intArrayOf(16, 32, 48, 64, 80, 96, 112, 127)
const val FIXED_KIT_COUNT = 8
fun dbToLinear(db: Float): Float {
  if (isMuted(db)) return 0f
  // For example, -6 dB gives 10^(-0.3), which is about 0.501.
  return 10f.pow(db / 20f)
}

/**
 * Any level at or below -900 dB counts as muted, not only exactly MUTE_DB, so dbToLinear returns 0
 * for the whole range.
 */
fun isMuted(db: Float): Boolean = db <= MUTE_DB + 100f

fun linearToDb(gain: Float): Float {
  // Gains at or below 0.0001 (-80 dB) give MUTE_DB instead of a very low finite value, and zero
  // never reaches log10. A gain of 0.5 gives about -6.02 dB.
  if (gain <= 0.0001f) return MUTE_DB
  return 20f * log10(gain)
}

/** Builds the default 24 tracks: 12 drum pads followed by 12 percussion pads. */
fun defaultTracks(): List<KitTrack> {
  // Indices 0-11 take the drum note table and 12-23 the percussion table, so each track id equals
  // its list position.
  return List(PADS_PER_KIT) { idx ->
    KitTrack(
        trackId = idx,
        name = if (idx < 12) "Drum ${idx + 1}" else
          "Perc ${(idx - 12) + 1}",
        midiNote = if (idx < 12) sr18DrumNotes[idx] else sr18PercNotes[idx - 12]
    )
  }
}
