/*
 * Draws the app's single screen from state and callbacks passed in by the caller, keeping only
 * which settings page or dialog is open and a rotation angle. DrumsSamplerScreen picks a sidebar
 * or top-bar layout by width, wraps it in UprightBox, and fills it either with a settings page or
 * with the kit header, kit chips, bass row and a lazy pad list. Choices from a kit chip's menu
 * travel from KitChip through KitsList to the screen. The screen either calls back at once (safe,
 * export) or stores a pending dialog. Closing such a dialog bumps kitsTick so KitsList reads the
 * kit list again. Dialogs are drawn after the main surface, each gated by its own flag or nullable
 * state.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnoro.drumssampler.audio.EngineSettings
import com.welnoro.drumssampler.audio.FmBassSettings
import com.welnoro.drumssampler.audio.ImportPrompt
import com.welnoro.drumssampler.audio.Kit
import com.welnoro.drumssampler.audio.KitIcon
import com.welnoro.drumssampler.audio.KitSummary
import com.welnoro.drumssampler.audio.KitTrack
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import com.welnoro.drumssampler.ui.ComposableSingletonsDrumsSamplerScreenKt as S

/** What a kit's menu asks for. */
internal enum class KitAction { RENAME, COPY, SWAP, SAFE, EXPORT, IMPORT }

/** Test-tag key of a kit: its slot, or its id on a free shelf (slot 0). */
internal fun kitKey(s: KitSummary) = if (s.slot > 0) "${s.slot}" else s.id

/**
 * Lets the header pass the active kit to kitDisplayName, the same helper the chips use, so both
 * show a kit's name the same way.
 */
private fun Kit.summary() = KitSummary(id, name, slot, icon, backgroundColorIndex, safe)

/**
 * A single top-level lambda, so the MIDI menu item gets the same text content object on every
 * recomposition.
 */
private val midiMenuText: @Composable () -> Unit = { Text("MIDI", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }

/**
 * The app's one screen: header, kits, synth bass and the 24 pads, or one settings page; narrow
 * screens carry the gear, power and effects buttons in a top bar, wide ones (600 dp and up) in
 * a sidebar.
 */
@Composable
fun DrumsSamplerScreen(
    kit: Kit,
    isMidiAvailable: Boolean,
    midiDebugInfo: String?,
    midiConnectionStatus: String?,
    connectedMidiDevices: List<String>,
    padHitCounters: Map<Int, Int>,
    midiLearnedNote: Int?,
    onStartMidiLearn: () -> Unit,
    onStopMidiLearn: () -> Unit,
    onClearMidiLearned: () -> Unit,
    onTriggerPad: (KitTrack) -> Unit,
    onLoadSample: (KitTrack, ByteArray, String?) -> Unit,
    onClearSample: (KitTrack) -> Unit,
    onUpdateTrack: (KitTrack) -> Unit,
    onSetMasterVolume: (Float) -> Unit,
    bassSettings: FmBassSettings,
    onUpdateBassSettings: (FmBassSettings) -> Unit,
    onUpdateKitReverb: (Float, Float, Float) -> Unit,
    editMode: Boolean,
    onToggleEditMode: () -> Unit,
    bassMuted: Boolean,
    onToggleBassMute: () -> Unit,
    engineSettings: EngineSettings,
    onUpdateEngineSettings: (EngineSettings) -> Unit,
    listKits: () -> List<KitSummary>,
    onSelectKit: (String) -> Unit,
    onUpdateKitMeta: (String, String, KitIcon, Int) -> Unit,
    onCopyKit: (String, String) -> Unit,
    onSwapKits: (String, String) -> Unit,
    onExportKit: (String) -> Unit,
    onImportIntoKit: (Int) -> Unit,
    onSetKitSafe: (String, Boolean) -> Unit,
    loadKitById: (String) -> List<KitTrack>,
    onCopyPad: (String, Int, String, Int) -> Unit,
    onCopyBass: (String, String) -> Unit,
    onAnalyzeSample: (Int) -> Unit,
    isNotificationPolicyGranted: Boolean,
    onOpenNotificationPolicySettings: () -> Unit,
    onExitApp: () -> Unit,
    backupStatus: String?,
    onExportBackup: () -> Unit,
    importPrompt: ImportPrompt?,
    onConfirmImport: (Int?, Int?) -> Unit,
    onCancelImport: () -> Unit,
    onImportBackup: () -> Unit,
    onExportForTeensy: () -> Unit,
) {
    // The rotation listener is bound to this context; a new context disposes the old listener and
    // creates a new one.
    val context = LocalContext.current
    // Rotation compensation in degrees, shared by the listener that writes it and UprightBox that
    // reads it; it starts at 0, which means no turn.
    val compensation = remember { mutableFloatStateOf(0f) }
    // Runs once per context; the returned result decides what happens when the screen leaves
    // composition or the context changes.
    DisposableEffect(context) {
        val listener = DeviceRotationListener(context, compensation)
        if (listener.canDetectOrientation()) {
            listener.enable()
            DeviceRotationListenerDisposable(listener)
        } else {
            // Without orientation detection nothing is enabled, so compensation stays 0 and
            // UprightBox never turns the content.
            DeviceRotationNoOpDisposable()
        }
    }

    // Null shows the main kit screen; a category replaces it with that settings page and adds a
    // back button to the sidebar or top bar.
    var page by remember { mutableStateOf<SettingsCategory?>(null) }
    var showExit by remember { mutableStateOf(false) }
    var showReverb by remember { mutableStateOf(false) }
    var showBass by remember { mutableStateOf(false) }
    var showBassCopy by remember { mutableStateOf(false) }
    // Holds the kit and action chosen from a chip menu until its dialog closes; only RENAME, COPY,
    // SWAP and IMPORT are ever stored, since SAFE and EXPORT act at once.
    var kitDialog by remember { mutableStateOf<Pair<KitAction, KitSummary>?>(null) }
    // Bumped after a kit-menu change, so the kit list is read again.
    var kitsTick by remember { mutableIntStateOf(0) }
    // Kept as state holders rather than plain values because they are passed into ItemContent; a
    // non-null value opens RenameTrackDialog or PadCopyDialog below.
    val editingTrack = remember { mutableStateOf<KitTrack?>(null) }
    val copyingPad = remember { mutableStateOf<KitTrack?>(null) }
    val tracks = kit.tracks
    // Rebuilt on each recomposition from the current tracks and callbacks, then called once per
    // pad index by the LazyColumn.
    val itemContent = ItemContent(
        tracks, padHitCounters, onTriggerPad, onLoadSample, onClearSample, onUpdateTrack, onAnalyzeSample,
        editingTrack, copyingPad,
    )
    // Pad rows are keyed through ItemKeyLookup, built from a trackId selector and the tracks; the
    // cast retypes it for the key parameter of items.
    @Suppress("UNCHECKED_CAST")
    val padKey = ItemKeyLookup({ it.trackId }, tracks) as (Int) -> Any

    // One body lambda, so both layouts show the same content; only the branch chosen by width
    // calls it.
    val body: @Composable () -> Unit = {
        val p = page
        if (p != null) {
            // The trailing callback opens the exit dialog, so a settings page can ask to quit too.
            SettingsPage(
                p, engineSettings, onUpdateEngineSettings, isMidiAvailable, midiConnectionStatus,
                connectedMidiDevices, midiDebugInfo, backupStatus, onExportBackup, onImportBackup,
                onExportForTeensy, isNotificationPolicyGranted, onOpenNotificationPolicySettings,
            ) { showExit = true }
        } else {
            // The pad list comes last and takes the height left over by the header, chips, status
            // line and bass row.
            Column(Modifier.fillMaxSize()) {
                KitHeader(kit, editMode, onToggleEditMode, onSetMasterVolume)
                KitsList(kit.id, kitsTick, listKits, onSelectKit) { action, s ->
                    when (action) {
                        // Safe is flipped at once with no dialog; for example a kit with safe
                        // false gets onSetKitSafe(id, true), and the tick bump makes the chips
                        // show the new check mark.
                        KitAction.SAFE -> { onSetKitSafe(s.id, !s.safe); kitsTick++ }
                        KitAction.EXPORT -> onExportKit(s.id)
                        else -> kitDialog = action to s
                    }
                }
                // The backup status line appears only while the caller passes a non-null message.
                backupStatus?.let {
                    Text(it, Modifier.padding(horizontal = 12.dp, vertical = 2.dp), fontSize = 13.sp, color = DimText)
                }
                BassRow(bassSettings, bassMuted, onToggleBassMute) { showBass = true }
                // Edit mode is provided only around the pad list, so pad rows read it without
                // another parameter.
                CompositionLocalProvider(LocalEditMode provides editMode) {
                    LazyColumn(Modifier.fillMaxWidth().weight(1f).testTag("pad-list")) {
                        // One item per track, in the order of kit.tracks.
                        items(
                            count = tracks.size,
                            key = padKey,
                            contentType = ItemContentTypeLookup(DefaultContentType, tracks),
                        ) { index -> itemContent.invoke(this, index) }
                        // One more item after the last pad, placed outside the keyed pad range.
                        item(content = S.padListEndSpacer)
                    }
                }
            }
        }
    }

    // Black background with white content colour for all text beneath it.
    Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
        // UprightBox wraps both layouts, so the sidebar or top bar turns with the content.
        UprightBox(compensation) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Measured after UprightBox swaps sides, so a 1080×2400 px phone at density 2.75
                // turned 90° gets about 873 dp of width and the sidebar, while upright it gets
                // about 393 dp and the top bar.
                if (maxWidth >= 600.dp) {
                    Row(Modifier.fillMaxSize()) {
                        // 72 dp squares fill the 84 dp column exactly after its 6 dp padding on
                        // each side.
                        val m = Modifier.size(72.dp)
                        Column(
                            Modifier.width(84.dp).fillMaxHeight().padding(6.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The back button appears only on a settings page and sits above the
                            // gear.
                            if (page != null) TabletSidebarButton({ page = null }, m, S.sidebarBackText)
                            // Picking a category from the gear menu opens that settings page.
                            SettingsMenu(true, m) { page = it }
                            TabletSidebarButton({ showReverb = true }, m, S.sidebarEffectsIcon)
                            TabletSidebarButton({ showExit = true }, m, S.sidebarPowerIcon)
                        }
                        // The body takes all width to the right of the sidebar.
                        Box(Modifier.weight(1f).fillMaxHeight()) { body() }
                    }
                } else {
                    // Narrow layout: a 52 dp bar on top and the body beneath it.
                    Column(Modifier.fillMaxSize()) {
                        Row(
                            Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (page != null) TextButton(onClick = { page = null }, content = S.topBarBackText)
                            // The weighted spacer pushes effects, power and gear to the right
                            // edge, leaving back on the left.
                            Spacer(Modifier.weight(1f))
                            IconButton(onClick = { showReverb = true }, content = S.topBarEffectsIcon)
                            IconButton(onClick = { showExit = true }, content = S.topBarPowerIcon)
                            SettingsMenu(false, Modifier) { page = it }
                        }
                        body()
                    }
                }
            }
        }
    }

    // --- Dialogs ---
    if (showExit) ExitDialog(onExitApp) { showExit = false }
    // The reverb dialog reads the current values straight from kit, so each change shows once the
    // caller passes the updated kit back.
    if (showReverb) KitReverbDialog(kit, onUpdateKitReverb) { showReverb = false }
    if (showBass) {
        // Copy closes the panel before opening the copy dialog, so the two are never shown
        // together.
        BassPanel(bassSettings, onUpdateBassSettings, onCopy = { showBass = false; showBassCopy = true }) { showBass = false }
    }
    if (showBassCopy) {
        // The copy source is always the active kit; only the target comes from the dialog.
        BassCopyDialog(kit.id, listKits, { target -> onCopyBass(kit.id, target); showBassCopy = false }) { showBassCopy = false }
    }
    // Every kit dialog closes through close, which also bumps kitsTick, so the chips are read
    // again after a save or a cancel alike.
    kitDialog?.let { (action, s) ->
        val close: () -> Unit = { kitDialog = null; kitsTick++ }
        when (action) {
            KitAction.RENAME -> KitDetailsDialog(s, { name, icon, bg -> onUpdateKitMeta(s.id, name, icon, bg); close() }, close)
            KitAction.COPY -> KitTargetDialog("Copy ${s.name} to…", s.id, listKits, { onCopyKit(s.id, it); close() }, close)
            KitAction.SWAP -> KitTargetDialog("Swap ${s.name} with…", s.id, listKits, { onSwapKits(s.id, it); close() }, close)
            // The dialog closes before onImportIntoKit runs, and the kit's slot is what gets
            // passed on.
            KitAction.IMPORT -> ImportIntoKitDialog(s, { close(); onImportIntoKit(s.slot) }, close)
            else -> Unit
        }
    }
    // The caller owns importPrompt; confirm or cancel must clear it there for the dialog to go
    // away.
    importPrompt?.let { ImportPromptDialog(it, onConfirmImport, onCancelImport) }
    // Both closing paths stop MIDI learn before clearing editingTrack, so learning does not
    // outlive the dialog; saving updates the track first.
    editingTrack.value?.let { t ->
        RenameTrackDialog(
            track = t,
            midiLearnedNote = midiLearnedNote,
            onStartMidiLearn = onStartMidiLearn,
            onMidiLearnConsumed = onClearMidiLearned,
            onDismiss = { onStopMidiLearn(); editingTrack.value = null },
            onSave = { onUpdateTrack(it); onStopMidiLearn(); editingTrack.value = null },
        )
    }
    // The copy source is the pad whose trackId was stored, always from the active kit; the target
    // kit and pad come from the dialog.
    copyingPad.value?.let { src ->
        PadCopyDialog(src, kit.id, listKits, loadKitById, { tk, tp ->
            onCopyPad(kit.id, src.trackId, tk, tp)
            copyingPad.value = null
        }) { copyingPad.value = null }
    }
}

/**
 * Keeps [content] upright: it is laid out with swapped sides and turned by the compensation
 * angle while the device is held in landscape.
 */
@Composable
private fun UprightBox(rotation: MutableFloatState, content: @Composable () -> Unit) {
    // graphicsLayer turns the drawing about the box centre, while the measure block below turns
    // the layout to match.
    Layout(content, Modifier.fillMaxSize().graphicsLayer { rotationZ = rotation.floatValue }) { measurables, c ->
        val sideways = (rotation.floatValue.roundToInt() / 90) % 2 != 0
        val w = if (sideways) c.maxHeight else c.maxWidth
        val h = if (sideways) c.maxWidth else c.maxHeight
        // Children are forced to exactly the swapped size, so they lay out as if the screen were
        // that shape.
        val placeables = measurables.map { it.measure(Constraints.fixed(w, h)) }
        // The box keeps its given size and centres the child; for 1080×2400 turned sideways the
        // child is 2400×1080 at (−660, 660), so turning it about the shared centre fills the
        // screen.
        layout(c.maxWidth, c.maxHeight) {
            placeables.forEach { it.place((c.maxWidth - w) / 2, (c.maxHeight - h) / 2) }
        }
    }
}

/** The gear and its menu of the settings pages. */
@Composable
private fun SettingsMenu(wide: Boolean, modifier: Modifier, onOpen: (SettingsCategory) -> Unit) {
    // Per-menu flag; each gear has its own open state.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // Only the look of the gear differs between the sidebar and the top bar.
        if (wide) S.sidebarGearButton { open = true } else S.topBarGearButton { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // One item per SettingsCategory; the exhaustive when makes a new category fail to
            // compile until it is given text.
            SettingsCategory.entries.forEach { c ->
                DropdownMenuItem(
                    text = when (c) {
                        SettingsCategory.MIDI -> midiMenuText
                        SettingsCategory.AUDIO_ENGINE -> S.audioEngineMenuText
                        SettingsCategory.BACKUP -> S.backupMenuText
                        SettingsCategory.SYSTEM -> S.systemMenuText
                    },
                    onClick = { open = false; onOpen(c) },
                )
            }
        }
    }
}

/** Active kit: icon, name, safe shield, EDIT toggle and master fader on the kit's colour. */
@Composable
private fun KitHeader(kit: Kit, editMode: Boolean, onToggleEditMode: () -> Unit, onSetMasterVolume: (Float) -> Unit) {
    // kitBackground falls back to the first colour for an index outside KIT_BACKGROUNDS.
    Column(Modifier.fillMaxWidth().background(kitBackground(kit.backgroundColorIndex)).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // KitIcon.NONE has no drawable, so no image is shown and the name moves to the left
            // edge.
            kitIconRes(kit.icon)?.let {
                Image(
                    painterResource(it), contentDescription = kit.icon.name,
                    modifier = Modifier.size(40.dp).padding(end = 6.dp).testTag("kit-icon"),
                )
            }
            // The name takes the width between the icon and the right-hand items and is cut with
            // an ellipsis on one line.
            Text(
                kitDisplayName(kit.summary()), Modifier.weight(1f).testTag("kit-name"),
                fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (kit.safe) S.safeKitIcon()
            // A switch-role toggle drawn as text: amber with black text when on, grey with white
            // text when off.
            Text(
                "Edit mode",
                Modifier.padding(start = 8.dp).clip(RoundedCornerShape(8.dp))
                    .background(if (editMode) Color(0xFFFFB300) else Color(0xFF333333))
                    .toggleable(editMode, role = Role.Switch) { onToggleEditMode() }
                    .testTag("edit-toggle").padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (editMode) Color.Black else Color.White,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Master", fontSize = 14.sp)
            // The fader takes the width left after the label.
            VolumeFader(kit.masterVolumeDb, "master-fader", onSetMasterVolume, Modifier.weight(1f).padding(start = 8.dp))
        }
    }
}

/** The kits as chips: tap selects, "⋮" opens the kit's menu. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KitsList(
    activeId: String,
    tick: Int,
    listKits: () -> List<KitSummary>,
    onSelect: (String) -> Unit,
    onAction: (KitAction, KitSummary) -> Unit,
) {
    // Read on every recomposition: a new tick (kit-menu edit) or kit list version (import).
    val kits = key(tick) { listKits() }
    // FlowRow wraps the chips onto further lines when they do not fit in one row.
    FlowRow(
        Modifier.fillMaxWidth().padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keying by kit id keeps each chip's remembered menu state with its kit when the list
        // order changes.
        kits.forEach { s -> key(s.id) { KitChip(s, s.id == activeId, onSelect, onAction) } }
    }
}

@Composable
private fun KitChip(s: KitSummary, active: Boolean, onSelect: (String) -> Unit, onAction: (KitAction, KitSummary) -> Unit) {
    // Each chip keeps its own menu open state.
    var open by remember { mutableStateOf(false) }
    // Any menu choice closes this chip's menu before passing the action and this kit up.
    val pick = { a: KitAction -> open = false; onAction(a, s) }
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(if (active) Color(0xFF3949AB) else Color(0xFF222222)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the name selects the kit; the "⋮" next to it opens the menu instead.
        Text(
            kitDisplayName(s),
            Modifier.clickable { onSelect(s.id) }.testTag("kit-${kitKey(s)}").padding(start = 12.dp, top = 10.dp, bottom = 10.dp),
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
        )
        // The box anchors the dropdown to the "⋮".
        Box {
            Text(
                "⋮",
                Modifier.clickable { open = true }.semantics { contentDescription = "Kit menu" }
                    .testTag("kit-menu-${kitKey(s)}").padding(horizontal = 10.dp, vertical = 10.dp),
            )
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // A heading line in the menu with no click action.
                Box(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) { S.kitMenuEditText() }
                DropdownMenuItem(text = S.kitMenuRenameText, onClick = { pick(KitAction.RENAME) })
                DropdownMenuItem(text = S.kitMenuCopyText, onClick = { pick(KitAction.COPY) })
                DropdownMenuItem(text = S.kitMenuSwapText, onClick = { pick(KitAction.SWAP) })
                // The check mark shows the safe flag as it was when the list was last read.
                DropdownMenuItem(
                    text = S.kitMenuSafeText,
                    onClick = { pick(KitAction.SAFE) },
                    trailingIcon = { if (s.safe) Text("✓", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) },
                )
                DropdownMenuItem(text = S.kitMenuExportText, onClick = { pick(KitAction.EXPORT) })
                DropdownMenuItem(text = S.kitMenuImportText, onClick = { pick(KitAction.IMPORT) })
            }
        }
    }
}

/** Synth bass row: tap plays a test note, the bass image toggles mute, FX opens the panel. */
@Composable
private fun BassRow(bass: FmBassSettings, muted: Boolean, onToggleMute: () -> Unit, onOpenPanel: () -> Unit) {
    // The test note runs in a scope tied to this row's place in composition.
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tapping anywhere on the wide box plays note 36 with the bass settings shown now.
        Box(
            Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp)).background(Color(0xFF161616))
                .clickable { scope.launch { playFmBassTestNote(bass, 36) } }.testTag("bass-row"),
            contentAlignment = Alignment.Center,
        ) {
            S.synthBassImage()
            Text("Synth Bass", fontWeight = FontWeight.Bold)
        }
        // Red with "Muted" when muted, green with "On" otherwise; the switch role reports the
        // state to accessibility.
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(8.dp))
                .background(if (muted) Color(0xFF8E1B1B) else Color(0xFF1B5E20))
                .toggleable(muted, role = Role.Switch) { onToggleMute() }.testTag("bass-mute"),
            contentAlignment = Alignment.Center,
        ) {
            S.bassGuitarImage()
            Text(if (muted) "Muted" else "On", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        // The FX button only opens the bass panel; the screen owns its visibility.
        IconButton(onClick = onOpenPanel, modifier = Modifier.testTag("bass-fx"), content = S.bassEffectsIcon)
    }
}
