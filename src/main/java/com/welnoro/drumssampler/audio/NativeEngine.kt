/*
 * Declares Kotlin entry points whose bodies live in the native library "drumssampler". They cover
 * engine start and shutdown, loading and unloading samples by id, starting and stopping notes,
 * level and latency readings, reverb, FM and velocity settings, and sample analysis. Samples are
 * passed as raw byte arrays, and sampleId links a loaded sample to later note-on calls.
 */
package com.welnoro.drumssampler.audio

/** JNI bridge to the native audio engine library. */
object NativeEngine {
    init {
        // This runs on the first access to NativeEngine, before any external call. If the library
        // cannot be found, System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("drumssampler")
    }

    external fun nativeInit(sampleRate: Int): Boolean
    external fun nativeGetBufferSizeFrames(): Int
    external fun nativeGetLatencyMillis(): Float
    external fun nativeIsLowLatencyStream(): Boolean
    external fun nativeShutdown()
    external fun nativeSetMasterVolumeDb(db: Float)
    external fun nativeLoadSample(sampleId: Int, data: ByteArray): Boolean
    external fun nativeUnloadSample(sampleId: Int)
    /**
     * Every per-note setting is passed as its own argument. pan and lowCutHz are Floats, the same
     * types as KitTrack's effectivePan and effectiveLowCutHz.
     */
    external fun nativeNoteOn(
        sampleId: Int, trackId: Int, midiNote: Int, velocity: Int, volumeDb: Float,
        reverbSendDb: Float, bassEqDb: Float, midEqDb: Float, highEqDb: Float,
        pitchSemitones: Int, chokeGroup: Int, chokeFadeoutMs: Int,
        chokeSustainMs: Int,
        isFmBass: Boolean, lowCutHz: Float, lowCutSlopeDb: Int,
        pan: Float, stereoMode: Int, monoGain: Float
    )
    external fun nativeNoteOff(trackId: Int, midiNote: Int)
    external fun nativeAllNotesOff()
    external fun nativeKillVoicesForTrack(trackId: Int)
    external fun nativeGetPeakDb(): Float
    external fun nativeGetGainReductionDb(): Float
    external fun nativeSetHeadroomDb(db: Float)
    external fun nativeSetReverbTime(value01: Float)
    external fun nativeSetReverbHfDamping(value01: Float)
    external fun nativeSetReverbLfDamping(value01: Float)
    external fun nativeSetVelocityCurveExponent(exponent: Float)
    external fun nativeSetFmModulatorRatio(ratio: Float)
    external fun nativeSetFmModulationIndex(index: Float)
    external fun nativeSetFmAttackMs(ms: Float)
    external fun nativeSetFmDecayMs(ms: Float)
    external fun nativeSetFmSustainLevel(level: Float)
    external fun nativeSetFmReleaseMs(ms: Float)
    external fun nativeSetFmFilterCutoffHz(hz: Float)
    external fun nativeSetFmFilterResonanceQ(q: Float)
    external fun nativeSetFmFilterEnvAmountOctaves(octaves: Float)
    external fun nativeSetFmNoteSustainSeconds(seconds: Float)
    external fun nativeSetDynamicEqDepth(depth: Int)
    external fun nativeGetFramesPerBurst(): Int
    external fun nativeGetMeasuredLatencyMillis(): Float
    external fun nativeAnalyzeSample(data: ByteArray): FloatArray
}
