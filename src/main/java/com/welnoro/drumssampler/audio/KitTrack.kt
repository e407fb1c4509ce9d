/*
 * Holds one pad's settings: its identity (id, name, MIDI note), level, choke group, sample, EQ,
 * pitch, low cut and stereo placement. The getters below derive what is passed onward from the
 * stored values without changing them.
 */
package com.welnoro.drumssampler.audio

data class KitTrack(
    val trackId: Int,
    val name: String,
    val midiNote: Int,
    val volumeDb: Float = 0.0f,
    val chokeGroup: Int = 0,
    val hasSample: Boolean = false,
    val sampleName: String? = null,
    val soundSource: SoundSource = SoundSource.SAMPLE,
    val reverbSendDb: Float = MUTE_DB,
    val bassEqDb: Float = 0f,
    val midEqDb: Float = 0f,
    val highEqDb: Float = 0f,
    val pitchSemitones: Int = 0,
    val lowCutEnabled: Boolean = false,
    val lowCutHz: Float = 50f,
    val lowCutSlopeDb: Int = 12,
    val pan: Int = 0,
    val stereoMode: Int = 0,
    val stereoKind: Int = 0,
    val monoGain: Float = 1f
) {
    val effectivePan: Float
        get() = when (soundSource) {
            SoundSource.FM_BASS -> 0f
            // A pan of -5..5 maps to -1..1; for example, pan 3 gives 0.6. FM_BASS pads always
            // report centre (0).
            SoundSource.SAMPLE  -> pan / 5f
        }

    /** [stereoMode] only applies when [stereoKind] is 2; otherwise mode 0 is used. */
    val effectiveStereoMode: Int
        get() = if (stereoKind == 2) stereoMode
                else 0

    /**
     * Reports 0 while disabled but keeps lowCutHz stored, so turning the low cut back on restores
     * the previous frequency.
     */
    val effectiveLowCutHz: Float
        get() = if (lowCutEnabled) lowCutHz else 0f
}
