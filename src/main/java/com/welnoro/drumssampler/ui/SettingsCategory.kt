/*
 * Enumerates the four settings groups: MIDI, audio engine, backup and system.
 */
package com.welnoro.drumssampler.ui

enum class SettingsCategory {
    MIDI,
    AUDIO_ENGINE,
    BACKUP,
    SYSTEM
}
