package com.welnoro.drumssampler

private const val CP33_ZONE_VOLUME_CC = 7

/**
 * Expects a status byte with the channel bits cleared, so 0x95 prints as "0x95".
 */
private fun midiCommandName(command: Int): String = when (command) {
    0x90 -> "Note On"
    0x80 -> "Note Off"
    0xB0 -> "CC"
    0xD0 -> "Chan AT"
    0xA0 -> "Poly AT"
    0xC0 -> "Program"
    0xE0 -> "Pitch Bend"
    else -> String.format("0x%02X", command)
}
