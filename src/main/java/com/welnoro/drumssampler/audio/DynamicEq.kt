/*
 * Dynamic EQ depth choices; MainActivity sends the ordinal to the engine, so NONE is 0 and HARD is
 * 3, and reordering the entries changes the values sent.
 */
package com.welnoro.drumssampler.audio

enum class DynamicEq(val label: String) {
    NONE("None"),
    LIGHT("Light"),
    MEDIUM("Medium"),
    HARD("Hard")
}
