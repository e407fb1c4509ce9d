package com.welnoro.drumssampler.audio

// ── FM Bass ───────────────────────────────────────────────────────────────────

/**
 * All tuneable parameters for the FM bass synthesizer voice.
 * [volumeDb] of –1000 mutes the synth entirely.
 */
data class FmBassSettings(
    /** Master volume in dB. –1000 = mute. 0 = +0 dB. */
    val volumeDb: Float = MUTE_DB,

    // ── FM Synthesis ──────────────────────────────────────────────────────────
    /** Modulator : Carrier frequency ratio. 1.0 = precise harmonic overtones. */
    val modulatorRatio: Float = 1f,
    /** FM modulation depth β. 0 = pure sine wave, 1–3 = slight grit, >5 = metallic noise. */
    val modulationIndex: Float = 3f,

    // ── Amplitude ADSR ────────────────────────────────────────────────────────
    /** Attack time in milliseconds. */
    val attackMs: Float = 2f,
    /** Decay time from peak to sustain plateau (ms). */
    val decayMs: Float = 180f,
    /** Amplitude level during the held-note plateau (0–1). */
    val sustainLevel: Float = 0.35f,
    /** How long the note sustains at sustainLevel before releasing itself.
     *  -1 = infinite (released only by note-off). Any positive value = auto-release. */
    val noteSustainSeconds: Float = -1f,
    /** Release time after note-off (ms). */
    val releaseMs: Float = 220f,

    // ── Filter ────────────────────────────────────────────────────────────────
    /** Base cutoff frequency (Hz). The filter sweeps up from here. */
    val filterCutoffHz: Float = 300f,
    /**
     * How many octaves above [filterCutoffHz] the filter opens at peak.
     * E.g. 3.0 with Fc=300 Hz → peak at ~2400 Hz.
     */
    val filterEnvAmountOctaves: Float = 3f,
    /** Filter resonance Q. 0.707 = flat Butterworth. 1–4 = audible resonant peak. */
    val filterResonanceQ: Float = 1.2f,

    // ── Output ────────────────────────────────────────────────────────────────
    /** Amount sent to the shared reverb bus in dB. –1000 = fully dry. */
    val reverbSendDb: Float = MUTE_DB,

    /** 3-band EQ gains in dB. */
    val bassEqDb: Float = 0f,
    val midEqDb: Float = 0f,
    val highEqDb: Float = 0f,

    /** Low-cut filter — cleans up sub-harmonic noise. */
    val lowCutEnabled: Boolean = false,
    val lowCutHz: Float = 50f,
    /** Low-cut slope in dB/oct. */
    val lowCutSlopeDb: Int = 12,
) {
    /**
     * [lowCutHz] when [lowCutEnabled] is true, otherwise 0.
     */
    val effectiveLowCutHz: Float get() = if (lowCutEnabled) lowCutHz else 0f
}
