/*
 * Lists three screen orientation choices, each with a label string.
 */
package com.welnoro.drumssampler.audio

enum class ScreenOrientationMode(val label: String) {
    AUTO("Auto"),
    PORTRAIT("Portrait"),
    UPSIDE_DOWN("Upside down")
}
