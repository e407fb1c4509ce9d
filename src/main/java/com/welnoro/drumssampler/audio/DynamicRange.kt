/*
 * Velocity-curve choices whose exponent MainActivity passes to the engine; the 1.0 entry is the
 * one labelled linear.
 */
package com.welnoro.drumssampler.audio

enum class DynamicRange(val exponent: Float, val label: String) {
    LIGHT(1.0f, "Light (Linear)"),
    MEDIUM(1.3f, "Medium"),
    HIGH(1.6f, "High")
}
