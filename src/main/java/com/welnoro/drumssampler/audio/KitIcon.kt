package com.welnoro.drumssampler.audio

// Icon tag of a kit; NONE means no icon is shown.
enum class KitIcon {
    /**
     * Also the default icon for both Kit and KitSummary.
     */
    NONE,
    ACOUSTIC,
    ELECTRONIC,
    DRUM_MACHINE
}
