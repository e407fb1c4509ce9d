package com.welnoro.drumssampler.audio

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The `pan` -> stereo-gain law, `pan` in -5..+5; 0 leaves both gains at 1.
 */
object PanLaw {
    /** Constant-power pan: angle 0..PI/2 around 45 degrees, each gain at sqrt(2) max. */
    fun gains(pan: Int): Pair<Float, Float> {
        // A centred pan returns exactly 1 and 1 rather than rounded cos/sin products.
        if (pan == 0) return 1f to 1f
        // pan -5 gives t=0 and gains (sqrt2, 0); pan 5 gives (0, sqrt2).
        val t = 0.5f + (pan.coerceIn(-5, 5) / 5f) * 0.5f
        val th = t * (Math.PI / 2.0).toFloat()
        val k = sqrt(2.0).toFloat()
        return k * cos(th) to k * sin(th)
    }
}
