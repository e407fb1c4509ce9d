package com.welnoro.drumssampler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnoro.drumssampler.audio.DynamicEq
import com.welnoro.drumssampler.audio.DynamicRange
import com.welnoro.drumssampler.audio.EngineSettings
import com.welnoro.drumssampler.audio.MUTE_DB
import com.welnoro.drumssampler.audio.NativeEngine
import com.welnoro.drumssampler.audio.ScreenOrientationMode
import com.welnoro.drumssampler.audio.isMuted
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

internal val DimText = Color(0xFFB0B0B0)
private val ChipOn = Color(0xFF3949AB)
private val ChipOff = Color(0xFF262626)

internal fun fmt1(v: Float) = "%.1f".format(v)
internal fun fmtDb(v: Float) = if (isMuted(v)) "Off" else "%.1f dB".format(v)

/**
 * A labelled slider. It moves freely while dragged and reports its value once, when the drag
 * (or a semantics set-progress) ends. [tag] is the test tag of the slider.
 */
@Composable
internal fun SliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    tag: String,
    format: (Float) -> String = ::fmt1,
    onChange: (Float) -> Unit,
) {
    var v by remember(value) { mutableFloatStateOf(value.coerceIn(range)) }
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("$label: ${format(v)}", fontSize = 14.sp)
        Slider(
            value = v,
            onValueChange = { v = it },
            onValueChangeFinished = { onChange(v) },
            valueRange = range,
            modifier = Modifier.testTag(tag),
        )
    }
}

/** [SliderRow] over whole numbers. */
@Composable
internal fun IntSliderRow(
    label: String,
    value: Int,
    range: IntRange,
    tag: String,
    format: (Int) -> String = { it.toString() },
    onChange: (Int) -> Unit,
) = SliderRow(label, value.toFloat(), range.first.toFloat()..range.last.toFloat(), tag,
    { format(it.roundToInt()) }) { onChange(it.roundToInt()) }

/** [SliderRow] in dB whose bottom end means off ([MUTE_DB]). */
@Composable
internal fun DbSliderRow(label: String, db: Float, min: Float, max: Float, tag: String, onChange: (Float) -> Unit) =
    SliderRow(label, if (isMuted(db)) min else db, min..max, tag, { if (it <= min + 0.5f) "Off" else fmtDb(it) }) {
        onChange(if (it <= min + 0.5f) MUTE_DB else it)
    }

/** A labelled switch; the whole row toggles and carries [tag]. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange)
            .testTag(tag).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A labelled row of chips, one selected; each chip carries "$tagPrefix-${key(option)}". */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChoiceRow(
    label: String,
    options: List<T>,
    selected: T,
    tagPrefix: String,
    key: (T) -> String,
    text: (T) -> String,
    onSelect: (T) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, fontSize = 14.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { o ->
                val on = o == selected
                Text(
                    text(o),
                    Modifier.clip(RoundedCornerShape(8.dp)).background(if (on) ChipOn else ChipOff)
                        .selectable(on, role = Role.RadioButton) { onSelect(o) }
                        .testTag("$tagPrefix-${key(o)}").padding(horizontal = 12.dp, vertical = 8.dp),
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** One radio line of a pick list in a dialog. */
@Composable
internal fun ChoiceLine(selected: Boolean, tag: String, onClick: () -> Unit, label: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick)
            .testTag(tag).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        label()
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
private fun Note(text: String) = Text(text, fontSize = 13.sp, color = DimText, modifier = Modifier.padding(vertical = 2.dp))

private fun offOr(v: Int, unit: String) = if (v == 0) "Off" else "$v $unit"

/** One settings page; every change goes out as onUpdate(settings.copy(...)). */
@Composable
internal fun SettingsPage(
    category: SettingsCategory,
    s: EngineSettings,
    onUpdate: (EngineSettings) -> Unit,
    isMidiAvailable: Boolean,
    midiConnectionStatus: String?,
    connectedMidiDevices: List<String>,
    midiDebugInfo: String?,
    backupStatus: String?,
    onExportBackup: () -> Unit,
    onImportBackup: () -> Unit,
    onExportForTeensy: () -> Unit,
    isNotificationPolicyGranted: Boolean,
    onOpenNotificationPolicySettings: () -> Unit,
    onExit: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        when (category) {
            SettingsCategory.MIDI -> {
                Heading("MIDI settings")
                Note(if (isMidiAvailable) "MIDI is available on this device." else "MIDI is not available on this device.")
                Note("Connection: ${midiConnectionStatus ?: "No MIDI device connected"}")
                if (connectedMidiDevices.isEmpty()) Note("Devices: none")
                connectedMidiDevices.forEach { Note("• $it") }
                IntSliderRow("Drums channel", s.drumsChannel, 1..16, "drumsChannel") { onUpdate(s.copy(drumsChannel = it)) }
                IntSliderRow("Bass channel", s.bassChannel, 1..16, "bassChannel") { onUpdate(s.copy(bassChannel = it)) }
                SwitchRow("MIDI diagnostics", s.midiDiagnosticsEnabled, "midiDiagnosticsEnabled") {
                    onUpdate(s.copy(midiDiagnosticsEnabled = it))
                }
                if (s.midiDiagnosticsEnabled) Note("Last message: ${midiDebugInfo ?: "none yet"}")
                SwitchRow("Ignore double notes", s.ignoreDoubleNotes, "ignoreDoubleNotes") { onUpdate(s.copy(ignoreDoubleNotes = it)) }
                SwitchRow("Switch kits by velocity on pad 24", s.kitSwitchEnabled, "kitSwitchEnabled") {
                    onUpdate(s.copy(kitSwitchEnabled = it))
                }
                IntSliderRow("Back to kit 1 when idle", s.kitIdleRevertSeconds, 0..600, "kitIdleRevertSeconds", { offOr(it, "s") }) {
                    onUpdate(s.copy(kitIdleRevertSeconds = it))
                }
                SwitchRow("CP33 bass zone", s.cp33BassZoneEnabled, "cp33BassZoneEnabled") { onUpdate(s.copy(cp33BassZoneEnabled = it)) }
                if (s.cp33BassZoneEnabled) {
                    IntSliderRow("Bass zone threshold", s.cp33ZoneThresholdPercent, 1..100, "cp33ZoneThresholdPercent", { "$it %" }) {
                        onUpdate(s.copy(cp33ZoneThresholdPercent = it))
                    }
                }
            }
            SettingsCategory.AUDIO_ENGINE -> {
                Heading("Audio engine settings")
                ChoiceRow("Dynamic range", DynamicRange.entries, s.dynamicRange, "dynamicRange", { it.name }, { it.label }) {
                    onUpdate(s.copy(dynamicRange = it))
                }
                ChoiceRow("Dynamic EQ", DynamicEq.entries, s.dynamicEq, "dynamicEq", { it.name }, { it.label }) {
                    onUpdate(s.copy(dynamicEq = it))
                }
                SliderRow("Headroom", s.headroomDb, -6f..0f, "headroomDb", ::fmtDb) { onUpdate(s.copy(headroomDb = it)) }
                IntSliderRow("Choke fade-out", s.chokeFadeoutMs, 0..1000, "chokeFadeoutMs", { "$it ms" }) {
                    onUpdate(s.copy(chokeFadeoutMs = it))
                }
                IntSliderRow("Choke sustain", s.chokeSustainMs, 0..1000, "chokeSustainMs", { "$it ms" }) {
                    onUpdate(s.copy(chokeSustainMs = it))
                }
                SwitchRow("One synth bass for all kits", s.globalBassEnabled, "globalBassEnabled") {
                    onUpdate(s.copy(globalBassEnabled = it))
                }
                EngineMonitor()
            }
            SettingsCategory.BACKUP -> {
                Heading("Backup and restore")
                Button(onClick = onExportBackup) { Text("Export backup") }
                Button(onClick = onImportBackup) { Text("Import backup") }
                Button(onClick = onExportForTeensy) { Text("Export for Teensy") }
                backupStatus?.let { Note(it) }
            }
            SettingsCategory.SYSTEM -> {
                Heading("System settings")
                SwitchRow("Launch when a USB device is attached", s.usbAutoLaunchEnabled, "usbAutoLaunchEnabled") {
                    onUpdate(s.copy(usbAutoLaunchEnabled = it))
                }
                ChoiceRow("Screen orientation", ScreenOrientationMode.entries, s.screenOrientation, "screenOrientation",
                    { it.name }, { it.label }) { onUpdate(s.copy(screenOrientation = it)) }
                Text("Headphone Do Not Disturb", fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                if (isNotificationPolicyGranted) {
                    Note("Do Not Disturb access is granted.")
                } else {
                    Note("Do Not Disturb access is not granted.")
                    Button(onClick = onOpenNotificationPolicySettings) { Text("Grant access") }
                }
                IntSliderRow("Exit without MIDI or power after", s.autoExitMinutes, 0..120, "autoExitMinutes", { offOr(it, "min") }) {
                    onUpdate(s.copy(autoExitMinutes = it))
                }
                Spacer(Modifier.height(8.dp))
                Button(onClick = onExit) { Text("Exit app") }
            }
        }
    }
}

/** Engine facts and live output level / gain reduction, read every 250 ms while shown. */
@Composable
private fun EngineMonitor() {
    var facts by remember { mutableStateOf("") }
    var levels by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        while (true) {
            facts = "Buffer ${NativeEngine.nativeGetBufferSizeFrames()} frames, " +
                "burst ${NativeEngine.nativeGetFramesPerBurst()} frames, " +
                "latency ${fmt1(NativeEngine.nativeGetLatencyMillis())} ms, " +
                "measured ${fmt1(NativeEngine.nativeGetMeasuredLatencyMillis())} ms, " +
                "low-latency stream: ${if (NativeEngine.nativeIsLowLatencyStream()) "yes" else "no"}"
            val peak = NativeEngine.nativeGetPeakDb()
            levels = "Output level: ${if (isMuted(peak)) "silent" else fmtDb(peak)}, " +
                "gain reduction: ${fmtDb(NativeEngine.nativeGetGainReductionDb())}"
            delay(250)
        }
    }
    Spacer(Modifier.height(8.dp))
    Note(facts)
    Note(levels)
}
