/*
 * Holds the immutable app-wide settings, which EngineSettingsStore persists. updateEngineSettings
 * replaces them as a whole and pushes only the fields that differ from the current value. Zero for
 * kitIdleRevertSeconds or autoExitMinutes turns that feature off, and the default threshold of 10
 * percent maps to MIDI value 13.
 */
package com.welnoro.drumssampler.audio

data class EngineSettings(
    val dynamicRange: DynamicRange = DynamicRange.MEDIUM,
    val dynamicEq: DynamicEq = DynamicEq.NONE,
    val headroomDb: Float = 0.0f,
    val chokeFadeoutMs: Int = 250,
    val chokeSustainMs: Int = 250,
    val drumsChannel: Int = 10,
    val bassChannel: Int = 2,
    val midiDiagnosticsEnabled: Boolean = false,
    val usbAutoLaunchEnabled: Boolean = false,
    val kitSwitchEnabled: Boolean = false,
    val kitIdleRevertSeconds: Int = 0,
    val cp33BassZoneEnabled: Boolean = false,
    val cp33ZoneThresholdPercent: Int = 10,
    val ignoreDoubleNotes: Boolean = false,
    val globalBassEnabled: Boolean = true,
    val autoExitMinutes: Int = 0,
    val screenOrientation: ScreenOrientationMode = ScreenOrientationMode.AUTO
)
