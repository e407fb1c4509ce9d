/*
 * Draws the dialogs DrumsSamplerScreen opens, reading the values passed in and reporting choices
 * through callbacks, while the screen decides when each one shows. Per-dialog picks such as a
 * target kit, a picked slot or a name draft live in remember and are dropped when the dialog
 * leaves composition. Kit lists are read once when a dialog opens and not refreshed while it stays
 * open. Slider panels send every change at once; pickers report only on confirm or, in
 * KitTargetDialog, on a tap.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnoro.drumssampler.audio.FmBassSettings
import com.welnoro.drumssampler.audio.ImportPrompt
import com.welnoro.drumssampler.audio.Kit
import com.welnoro.drumssampler.audio.KitIcon
import com.welnoro.drumssampler.audio.KitSummary
import com.welnoro.drumssampler.audio.KitTrack
import kotlinx.coroutines.launch
import com.welnoro.drumssampler.ui.ComposableSingletonsDrumsSamplerScreenKt as S

/**
 * String.format uses the default locale, so the decimal separator follows the device language.
 */
private fun fmt2(v: Float) = "%.2f".format(v)
/**
 * Truncates toward zero: 12.9 shows as "12 ms".
 */
private fun ms(v: Float) = "${v.toInt()} ms"
/**
 * Truncates like ms: 99.7 shows as "99 Hz".
 */
internal fun hz(v: Float) = "${v.toInt()} Hz"
/**
 * Fraction to whole percent, truncated: 0.456 shows as "45 %".
 */
private fun pct(v: Float) = "${(v * 100).toInt()} %"

@Composable
private fun ScrollColumn(content: @Composable () -> Unit) {
    // Dialog bodies scroll, so long panels still fit short screens; each call keeps its own scroll
    // position.
    Column(Modifier.verticalScroll(rememberScrollState())) { content() }
}

@Composable
private fun Label(text: String) = Text(text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))

@Composable
internal fun ExitDialog(onExit: () -> Unit, onDismiss: () -> Unit) {
    // Exit calls only onExit; closing the dialog afterwards is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.exitDialogTitle,
        text = S.exitDialogText,
        confirmButton = { TextButton(onClick = onExit, content = S.exitDialogExitText) },
        dismissButton = { TextButton(onClick = onDismiss, content = S.exitDialogCancelText) },
    )
}

/** The kit reverb "Effects" dialog; each change goes out at once. */
@Composable
internal fun KitReverbDialog(kit: Kit, onUpdate: (Float, Float, Float) -> Unit, onClose: () -> Unit) {
    // Every slider sends all three values, taking the other two from kit; moving reverb time to
    // 0.6 with HF 0.3 and LF 0.2 sends (0.6, 0.3, 0.2).
    AlertDialog(
        onDismissRequest = onClose,
        title = S.kitReverbTitle,
        text = {
            ScrollColumn {
                // The 0..1 range is shown as a percent.
                SliderRow("Reverb time", kit.reverbTime, 0f..1f, "reverbTime", ::pct) {
                    onUpdate(it, kit.reverbHfDamping, kit.reverbLfDamping)
                }
                SliderRow("HF damping", kit.reverbHfDamping, 0f..1f, "reverbHfDamping", ::pct) {
                    onUpdate(kit.reverbTime, it, kit.reverbLfDamping)
                }
                SliderRow("LF damping", kit.reverbLfDamping, 0f..1f, "reverbLfDamping", ::pct) {
                    onUpdate(kit.reverbTime, kit.reverbHfDamping, it)
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Done") } },
    )
}

/** The synth bass panel: every field of [b], test note, copy to another kit. */
@Composable
internal fun BassPanel(b: FmBassSettings, onUpdate: (FmBassSettings) -> Unit, onCopy: () -> Unit, onClose: () -> Unit) {
    // Closing the panel cancels a test note still sounding, which sends its note-off.
    val scope = rememberCoroutineScope()
    // Each control sends b copied with one field changed; the panel shows the new value only after
    // the caller passes the updated settings back in.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Synth bass settings") },
        text = {
            ScrollColumn {
                // Volume runs from −60 to +6 dB.
                DbSliderRow("Volume", b.volumeDb, -60f, 6f, "bass-volumeDb") { onUpdate(b.copy(volumeDb = it)) }
                SliderRow("Modulator ratio", b.modulatorRatio, 0.5f..8f, "bass-modulatorRatio", ::fmt2) {
                    onUpdate(b.copy(modulatorRatio = it))
                }
                SliderRow("Modulation index", b.modulationIndex, 0f..10f, "bass-modulationIndex") {
                    onUpdate(b.copy(modulationIndex = it))
                }
                SliderRow("Attack", b.attackMs, 0f..200f, "bass-attackMs", ::ms) { onUpdate(b.copy(attackMs = it)) }
                SliderRow("Decay", b.decayMs, 5f..2000f, "bass-decayMs", ::ms) { onUpdate(b.copy(decayMs = it)) }
                SliderRow("Sustain level", b.sustainLevel, 0f..1f, "bass-sustainLevel", ::fmt2) {
                    onUpdate(b.copy(sustainLevel = it))
                }
                // The left end (-1 s stored) holds the note until its note-off.
                SliderRow("Note length", b.noteSustainSeconds.coerceAtLeast(0f), 0f..10f, "bass-noteSustainSeconds",
                    { if (it < 0.05f) "Until note-off" else "${fmt1(it)} s" }) {
                    // Values under 0.05 s are stored as −1; since −1 is shown as 0, the slider
                    // then sits at its left end, reading "Until note-off".
                    onUpdate(b.copy(noteSustainSeconds = if (it < 0.05f) -1f else it))
                }
                SliderRow("Release", b.releaseMs, 5f..2000f, "bass-releaseMs", ::ms) { onUpdate(b.copy(releaseMs = it)) }
                SliderRow("Filter cutoff", b.filterCutoffHz, 40f..4000f, "bass-filterCutoffHz", ::hz) {
                    onUpdate(b.copy(filterCutoffHz = it))
                }
                SliderRow("Filter envelope", b.filterEnvAmountOctaves, 0f..6f, "bass-filterEnvAmountOctaves",
                    { "${fmt1(it)} oct" }) { onUpdate(b.copy(filterEnvAmountOctaves = it)) }
                SliderRow("Filter resonance", b.filterResonanceQ, 0.5f..8f, "bass-filterResonanceQ", ::fmt2) {
                    onUpdate(b.copy(filterResonanceQ = it))
                }
                DbSliderRow("Reverb send", b.reverbSendDb, -60f, 0f, "bass-reverbSendDb") { onUpdate(b.copy(reverbSendDb = it)) }
                SliderRow("Bass EQ", b.bassEqDb, -12f..12f, "bass-bassEqDb", ::fmtDb) { onUpdate(b.copy(bassEqDb = it)) }
                SliderRow("Mid EQ", b.midEqDb, -12f..12f, "bass-midEqDb", ::fmtDb) { onUpdate(b.copy(midEqDb = it)) }
                SliderRow("High EQ", b.highEqDb, -12f..12f, "bass-highEqDb", ::fmtDb) { onUpdate(b.copy(highEqDb = it)) }
                SwitchRow("Low cut", b.lowCutEnabled, "bass-lowCutEnabled") { onUpdate(b.copy(lowCutEnabled = it)) }
                // Frequency and slope are hidden while low cut is off, but their values stay in b.
                if (b.lowCutEnabled) {
                    SliderRow("Low cut frequency", b.lowCutHz, 20f..400f, "bass-lowCutHz", ::hz) { onUpdate(b.copy(lowCutHz = it)) }
                    // Only 12 and 24 dB per octave can be picked.
                    ChoiceRow("Low cut slope", listOf(12, 24), b.lowCutSlopeDb, "bass-lowCutSlopeDb", { "$it" }, { "$it dB/oct" }) {
                        onUpdate(b.copy(lowCutSlopeDb = it))
                    }
                }
                // Copy only calls onCopy; the screen closes this panel and opens BassCopyDialog.
                TextButton(onClick = onCopy) { Text("Copy to another kit") }
            }
        },
        confirmButton = { TextButton(onClick = onClose, content = S.bassDialogCloseText) },
        dismissButton = {
            TextButton(onClick = { scope.launch { playBassTestNote(b) } }, content = S.bassDialogPlayText)
        },
    )
}

/** Radio list of kits; each line carries "target-kit-<slot>". */
@Composable
private fun KitRadioList(kits: List<KitSummary>, selected: String?, onSelect: (String) -> Unit) {
    // Selection compares kit ids; test tags use kitKey, so a kit on a free shelf is tagged by its
    // id.
    kits.forEach { k ->
        ChoiceLine(k.id == selected, "target-kit-${kitKey(k)}", { onSelect(k.id) }) { Text(kitDisplayName(k)) }
    }
}

@Composable
internal fun BassCopyDialog(kitId: String, listKits: () -> List<KitSummary>, onCopy: (String) -> Unit, onDismiss: () -> Unit) {
    // Read once when the dialog opens, leaving out the source kit so the bass cannot be copied
    // onto itself.
    val kits = remember { listKits().filter { it.id != kitId } }
    // Null until a kit is picked, which keeps Copy disabled.
    var target by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.bassCopyTitle,
        text = { ScrollColumn { KitRadioList(kits, target) { target = it } } },
        confirmButton = {
            TextButton(onClick = { target?.let(onCopy) }, enabled = target != null, content = S.bassCopyCopyText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.bassCopyCancelText) },
    )
}

/** "Kit Details": name, icon and background colour; a blank name keeps the old one. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun KitDetailsDialog(s: KitSummary, onSave: (String, KitIcon, Int) -> Unit, onDismiss: () -> Unit) {
    // Drafts keyed by kit id start over if a different kit is passed while the dialog is shown.
    var name by remember(s.id) { mutableStateOf(s.name) }
    var icon by remember(s.id) { mutableStateOf(s.icon) }
    var bg by remember(s.id) { mutableIntStateOf(s.backgroundColorIndex) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.kitDetailsTitle,
        text = {
            ScrollColumn {
                // The field starts from the saved name and writes each edit to the draft.
                AutoFocusNameField(initial = s.name, onValueChange = { name = it }, label = { Text("Kit name") })
                Spacer(Modifier.height(8.dp))
                // One radio line per KitIcon; the exhaustive when needs text for any new icon.
                KitIcon.entries.forEach { i ->
                    ChoiceLine(i == icon, "icon-${i.name}", { icon = i }, when (i) {
                        KitIcon.NONE -> S.kitIconNoneText
                        KitIcon.ACOUSTIC -> S.kitIconAcousticText
                        KitIcon.ELECTRONIC -> S.kitIconElectronicText
                        KitIcon.DRUM_MACHINE -> S.kitIconDrumMachineText
                    })
                }
                Label("Background")
                FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One circle per background colour; the chosen index gets a white border and
                    // is what gets saved.
                    KIT_BACKGROUNDS.forEachIndexed { i, c ->
                        Box(
                            Modifier.size(36.dp).clip(CircleShape).background(c)
                                .border(3.dp, if (i == bg) Color.White else Color(0xFF555555), CircleShape)
                                .selectable(i == bg, role = Role.RadioButton) { bg = i }.testTag("color-$i"),
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim().ifBlank { s.name }, icon, bg) }, content = S.kitDetailsSaveText)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.kitDetailsCancelText) },
    )
}

/** Pick the other kit of a kit copy or swap; a tap acts at once. */
@Composable
internal fun KitTargetDialog(
    title: String,
    sourceId: String,
    listKits: () -> List<KitSummary>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once on open, without the source kit; there is no confirm step, so a tap calls onPick
    // at once and the only button cancels.
    val kits = remember { listKits().filter { it.id != sourceId } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            ScrollColumn {
                kits.forEach { k ->
                    Text(
                        kitDisplayName(k),
                        Modifier.fillMaxWidth().clickable { onPick(k.id) }.testTag("target-kit-${kitKey(k)}")
                            .padding(vertical = 12.dp),
                        fontSize = 16.sp,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = S.kitTargetCancelText) },
    )
}

/** Confirms "Import Kit" from a kit's menu before the file picker opens. */
@Composable
internal fun ImportIntoKitDialog(s: KitSummary, onImport: () -> Unit, onDismiss: () -> Unit) {
    // Confirming only calls onImport; the text names the kit that will be replaced.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = S.importIntoKitTitle,
        text = { Text("A kit from a file replaces ${kitDisplayName(s)}.") },
        confirmButton = { TextButton(onClick = onImport, content = S.importIntoKitImportText) },
        dismissButton = { TextButton(onClick = onDismiss, content = S.importIntoKitCancelText) },
    )
}

/** The import prompts: pick one kit of a multi-kit file for a slot, or confirm a backup import. */
@Composable
internal fun ImportPromptDialog(p: ImportPrompt, onConfirm: (Int?, Int?) -> Unit, onCancel: () -> Unit) {
    // A target slot means picking one kit from a multi-kit file; no slot means confirming a
    // whole-backup import.
    val into = p.intoSlot
    if (into != null) {
        // Defaults to the first kit of the file; an empty file gives null, which keeps Import
        // disabled, and a new prompt resets the pick.
        var picked by remember(p) { mutableStateOf(p.fileKits.firstOrNull()?.first) }
        AlertDialog(
            onDismissRequest = onCancel,
            title = S.importPickerTitle,
            text = {
                ScrollColumn {
                    // Each line pairs a kit's slot in the file with its name, shown as "3. Name".
                    p.fileKits.forEach { (slot, name) ->
                        ChoiceLine(slot == picked, "import-kit-$slot", { picked = slot }) { Text("$slot. $name") }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { onConfirm(into, picked) }, enabled = picked != null, content = S.importPickerImportText)
            },
            dismissButton = { TextButton(onClick = onCancel, content = S.importPickerCancelText) },
        )
    } else {
        AlertDialog(
            onDismissRequest = onCancel,
            title = S.importBackupTitle,
            text = {
                Column {
                    S.importBackupText()
                    Spacer(Modifier.height(8.dp))
                    // The name is shown only when the file holds exactly one kit with a known
                    // name; otherwise the count is shown.
                    Text(
                        if (p.kitCount == 1 && p.kitName != null) "Kit in the file: ${p.kitName}"
                        else "Kits in the file: ${p.kitCount}",
                        fontWeight = FontWeight.Bold,
                    )
                }
            },
            confirmButton = { TextButton(onClick = { onConfirm(null, null) }, content = S.importBackupImportText) },
            dismissButton = { TextButton(onClick = onCancel, content = S.importBackupCancelText) },
        )
    }
}

/** Copy a pad: target kit (default the active one), then target pad of that kit. */
@Composable
internal fun PadCopyDialog(
    src: KitTrack,
    kitId: String,
    listKits: () -> List<KitSummary>,
    loadKitById: (String) -> List<KitTrack>,
    onCopy: (String, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once and not filtered, so the active kit is a valid target and a pad can be copied
    // within its own kit.
    val kits = remember { listKits() }
    // Starts on the active kit passed in.
    var targetKit by remember { mutableStateOf(kitId) }
    // Null until a pad is picked, which keeps Copy disabled.
    var targetPad by remember { mutableStateOf<Int?>(null) }
    // The target kit's pads are loaded again whenever the chosen kit changes.
    val pads = remember(targetKit) { loadKitById(targetKit) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Copy ${src.name} to…") },
        text = {
            ScrollColumn {
                Label("Kit")
                // Changing the kit clears the pad pick, so a trackId picked in the old kit is not
                // carried over.
                KitRadioList(kits, targetKit) { targetKit = it; targetPad = null }
                Label("Pad")
                pads.forEach { p ->
                    ChoiceLine(p.trackId == targetPad, "target-pad-${p.trackId}", { targetPad = p.trackId }) {
                        // Track ids count from 0 and are shown from 1: trackId 0 reads "1. name".
                        Text("${p.trackId + 1}. ${p.name}")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { targetPad?.let { onCopy(targetKit, it) } },
                enabled = targetPad != null,
                content = S.padCopyCopyText,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = S.padCopyCancelText) },
    )
}
