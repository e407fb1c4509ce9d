package com.welnoro.drumssampler.audio

/** Outcome of a completed import: number of kits and number of sample pads. */
data class ImportSummary(val kitCount: Int, val samplePadCount: Int)
