package com.welnoro.drumssampler.audio

import android.content.Context
import android.content.SharedPreferences

/** Persists [EngineSettings] to SharedPreferences so they survive app restarts. */
class EngineSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("drumssampler", Context.MODE_PRIVATE)

    var settings: EngineSettings
        get() {
        // Enums are stored by name, so a missing or unrecognised name falls back to the default
        // here rather than throwing.
        val dynamicRange = DynamicRange.entries.find {
            it.name == prefs.getString("dynamicRange", null)
        } ?: DynamicRange.MEDIUM
        val dynamicEq = DynamicEq.entries.find {
            it.name == prefs.getString("dynamicEq", null)
        } ?: DynamicEq.NONE
        // A stored headroom outside -6..0 dB is clamped on read, so -9 comes back as -6 and 2
        // comes back as 0.
        val headroomDb = prefs.getFloat("headroomDb", 0f).coerceIn(
            -6f, 0f
        )
        // The integer settings are returned as stored, with no range check.
        val chokeFadeoutMs = prefs.getInt("chokeFadeoutMs", 250)
        val chokeSustainMs = prefs.getInt("chokeSustainMs", 250)
        // Falls back to the "midiChannel" key when no "drumsChannel" value is stored.
        val drumsChannel = prefs.getInt("drumsChannel", prefs.getInt("midiChannel", 10))
        val bassChannel = prefs.getInt("bassChannel", 2)
        val midiDiagnosticsEnabled = prefs.getBoolean("midiDiagnosticsEnabled", false)
        val usbAutoLaunchEnabled = prefs.getBoolean("usbAutoLaunchEnabled", false)
        // Kit switching is always read back as off, with no idle revert; stored values are ignored.
        val kitSwitchEnabled = false
        val kitIdleRevertSeconds = 0
        val cp33BassZoneEnabled = prefs.getBoolean("cp33BassZoneEnabled", false)
        val cp33ZoneThresholdPercent = prefs.getInt("cp33ZoneThresholdPercent", 10)
        val ignoreDoubleNotes = prefs.getBoolean("ignoreDoubleNotes", false)
        val autoExitMinutes = prefs.getInt("autoExitMinutes", 0)
        val screenOrientation = ScreenOrientationMode.entries.find {
            it.name == prefs.getString("screenOrientation", null)
        } ?: ScreenOrientationMode.AUTO
        // globalBassEnabled is always read back as true, whatever value the setter stored.
        return EngineSettings(
            dynamicRange, dynamicEq, headroomDb, chokeFadeoutMs, chokeSustainMs, drumsChannel, bassChannel,
            midiDiagnosticsEnabled, usbAutoLaunchEnabled, kitSwitchEnabled, kitIdleRevertSeconds, cp33BassZoneEnabled,
            cp33ZoneThresholdPercent, ignoreDoubleNotes, globalBassEnabled = true, autoExitMinutes,
            screenOrientation
        )
    }

        set(value) {
        // apply() updates the in-memory values immediately and writes to disk in the background,
        // so reading settings right after this sees the new values.
        prefs.edit()
            .putString("dynamicRange", value.dynamicRange.name)
            .putString("dynamicEq", value.dynamicEq.name)
            .putFloat("headroomDb", value.headroomDb)
            .putInt("chokeFadeoutMs", value.chokeFadeoutMs)
            .putInt("chokeSustainMs", value.chokeSustainMs)
            .putInt("drumsChannel", value.drumsChannel)
            .putInt("bassChannel", value.bassChannel)
            .putBoolean("midiDiagnosticsEnabled", value.midiDiagnosticsEnabled)
            .putBoolean("usbAutoLaunchEnabled", value.usbAutoLaunchEnabled)
            .putBoolean("kitSwitchEnabled", value.kitSwitchEnabled)
            .putInt("kitIdleRevertSeconds", value.kitIdleRevertSeconds)
            .putBoolean("cp33BassZoneEnabled", value.cp33BassZoneEnabled)
            .putInt("cp33ZoneThresholdPercent", value.cp33ZoneThresholdPercent)
            .putBoolean("ignoreDoubleNotes", value.ignoreDoubleNotes)
            .putBoolean("globalBassEnabled", value.globalBassEnabled)
            .putInt("autoExitMinutes", value.autoExitMinutes)
            .putString("screenOrientation", value.screenOrientation.name)
            .apply()
    }
}
