package com.welnoro.drumssampler.audio

/** Which kind of sound a pad renders. */
enum class SoundSource {
    /**
     * trackFromJson matches stored names, so a renamed constant loads as SAMPLE.
     */
    SAMPLE,
    FM_BASS
}
