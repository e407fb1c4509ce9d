package com.welnoro.drumssampler.audio

/**
 * Inclusive range, so both slot 1 and slot 2 are included.
 */
internal val FACTORY_KIT_SLOTS = 1..2
