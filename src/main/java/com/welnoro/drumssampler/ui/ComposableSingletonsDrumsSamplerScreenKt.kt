/*
 * Keeps the drums sampler screen's fixed UI pieces (labels, glyph buttons, icons, tinted
 * instrument images, dialog titles and button captions) as composable lambda fields on one object,
 * so callers pass the same lambda instance as slot content. Fields typed with a RowScope receiver
 * fit slots laid out in a row, the LazyItemScope one fits a lazy list item, and the rest take no
 * receiver. Two button fields are built from text fields declared just above them. The object
 * holds no state, and each field is assigned once when the object initializes, in declaration
 * order.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welnoro.drumssampler.R

/**
 * The screen's fixed texts, icons and buttons as composable lambdas, built once and shared instead
 * of recreated on each recomposition.
 */
object ComposableSingletonsDrumsSamplerScreenKt {
    @JvmField
    val padListEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
    /**
     * The RowScope receiver lets this fill a row-based content slot. The "<" glyph is 28 sp bold
     * here, while the sidebar version below uses 30 sp.
     */
    @JvmField
    val topBarBackText: @Composable RowScope.() -> Unit = { Text("<", fontSize = 28.sp, fontWeight = FontWeight.Bold) }
    @JvmField
    val topBarPowerIcon: @Composable () -> Unit = { PowerIcon() }
    @JvmField
    val topBarEffectsIcon: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val topBarGearText: @Composable () -> Unit = { Text("⚙", fontSize = 30.sp) }
    /**
     * The click handler is a parameter, not a captured value, so one constant lambda serves every
     * caller and each caller supplies its own action. It reads topBarGearText, which is
     * initialized first because object properties initialize top to bottom. Moving this field
     * above that one would make it read an uninitialized field.
     */
    @JvmField
    val topBarGearButton: @Composable (onClick: () -> Unit) -> Unit = { onClick -> IconButton(onClick = onClick, content = topBarGearText) }
    @JvmField
    val sidebarGearText: @Composable () -> Unit = { Text("⚙", fontSize = 30.sp) }
    /**
     * This follows the same pattern as topBarGearButton but goes through TabletSidebarButton with
     * fillMaxSize, so the glyph button fills the cell the sidebar gives it. It depends on
     * sidebarGearText being declared above it.
     */
    @JvmField
    val sidebarGearButton: @Composable (onClick: () -> Unit) -> Unit = { onClick -> TabletSidebarButton(onClick, Modifier.fillMaxSize(), sidebarGearText) }
    @JvmField
    val sidebarEffectsIcon: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val sidebarBackText: @Composable () -> Unit = { Text("<", fontSize = 30.sp, fontWeight = FontWeight.Bold) }
    @JvmField
    val sidebarPowerIcon: @Composable () -> Unit = { PowerIcon() }
    @JvmField
    val exitDialogTitle: @Composable () -> Unit = { Text("Exit Drums Sampler?") }
    @JvmField
    val exitDialogText: @Composable () -> Unit = { Text("This will stop playback and close the app completely.") }
    @JvmField
    val exitDialogExitText: @Composable RowScope.() -> Unit = { Text("Exit") }
    @JvmField
    val exitDialogCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * All dropdown entries here share ANCHORED_DROPDOWN_ITEM_FONT_SIZE, so the menu rows line up
     * in size. Changing that constant changes every menu at once.
     */
    @JvmField
    val audioEngineMenuText: @Composable () -> Unit = { Text("Audio Engine", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val backupMenuText: @Composable () -> Unit = { Text("Backup", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val systemMenuText: @Composable () -> Unit = { Text("System", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    /**
     * Tinting with white at 0.35 alpha draws the drawable as a faint white overlay whatever its
     * own colors are. A null contentDescription marks it as decorative for accessibility services.
     * ContentScale.Fit keeps the aspect ratio inside the filled bounds.
     */
    @JvmField
    val synthBassImage: @Composable () -> Unit = {
            Image(
                painter = painterResource(R.drawable.ic_synth_bass),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.35f))
            )
        }
    /**
     * It uses the same tint, alpha and scaling as synthBassImage, so the two instrument images
     * look alike. Change both together to keep them matched.
     */
    @JvmField
    val bassGuitarImage: @Composable () -> Unit = {
            Image(
                painter = painterResource(R.drawable.ic_bass_guitar),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.35f))
            )
        }
    @JvmField
    val safeKitIcon: @Composable () -> Unit = { SafeShieldIcon() }
    /**
     * Only this entry is uppercase and bold, which sets EDIT apart from the other kit menu items
     * that use the same font size.
     */
    @JvmField
    val kitMenuEditText: @Composable () -> Unit = { Text("EDIT", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE, fontWeight = FontWeight.Bold) }
    @JvmField
    val kitMenuRenameText: @Composable () -> Unit = { Text("Rename", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val kitMenuCopyText: @Composable () -> Unit = { Text("Copy", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val kitMenuSwapText: @Composable () -> Unit = { Text("Swap", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val kitMenuSafeText: @Composable () -> Unit = { Text("Safe", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val kitMenuExportText: @Composable () -> Unit = { Text("Export Kit", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val kitMenuImportText: @Composable () -> Unit = { Text("Import Kit", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val kitDetailsTitle: @Composable () -> Unit = { Text("Kit Details") }
    @JvmField
    val kitIconNoneText: @Composable () -> Unit = { Text("None") }
    @JvmField
    val kitIconAcousticText: @Composable () -> Unit = { Text("Acoustic Kit") }
    @JvmField
    val kitIconElectronicText: @Composable () -> Unit = { Text("Electronic Kit") }
    @JvmField
    val kitIconDrumMachineText: @Composable () -> Unit = { Text("Drum Machine") }
    @JvmField
    val kitDetailsSaveText: @Composable RowScope.() -> Unit = { Text("Save") }
    /**
     * Several dialogs each have their own "Cancel" field even though they render identically.
     * Editing one leaves the others unchanged.
     */
    @JvmField
    val kitDetailsCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val kitTargetCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val importIntoKitTitle: @Composable () -> Unit = { Text("Import kit") }
    @JvmField
    val importIntoKitImportText: @Composable RowScope.() -> Unit = { Text("Import") }
    @JvmField
    val importIntoKitCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val importPickerTitle: @Composable () -> Unit = { Text("Import kit") }
    @JvmField
    val importPickerImportText: @Composable RowScope.() -> Unit = { Text("Import") }
    @JvmField
    val importPickerCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val importBackupTitle: @Composable () -> Unit = { Text("Import backup?") }
    /**
     * The warning text says kits marked Safe are kept on import. This field only displays that
     * claim; nothing here enforces it, so the text must be kept in step with the actual import
     * behavior.
     */
    @JvmField
    val importBackupText: @Composable () -> Unit = { Text("This replaces every kit that isn't marked Safe, and every setting currently on this device with what's in the file. This can't be undone.") }
    @JvmField
    val importBackupImportText: @Composable RowScope.() -> Unit = { Text("Import") }
    @JvmField
    val importBackupCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * The title names Synth Bass as the copy source, so this dialog text fits only that
     * instrument.
     */
    @JvmField
    val bassCopyTitle: @Composable () -> Unit = { Text("Copy Synth Bass to...") }
    @JvmField
    val bassCopyCopyText: @Composable RowScope.() -> Unit = { Text("Copy") }
    @JvmField
    val bassCopyCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val padCopyCopyText: @Composable RowScope.() -> Unit = { Text("Copy") }
    @JvmField
    val padCopyCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val padEffectsIcon: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val padMenuCopyText: @Composable () -> Unit = { Text("Copy", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val padMenuEditText: @Composable () -> Unit = { Text("Edit", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val padMenuClearText: @Composable () -> Unit = { Text("Clear", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val bassEffectsIcon: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val clearSampleTitle: @Composable () -> Unit = { Text("Clear sample?") }
    @JvmField
    val clearSampleClearText: @Composable RowScope.() -> Unit = { Text("Clear") }
    @JvmField
    val clearSampleCancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val bassDialogCloseText: @Composable RowScope.() -> Unit = { Text("Close") }
    /**
     * The caption starts with the "▶" glyph and a space, so the play button shows both symbol and
     * word in one Text.
     */
    @JvmField
    val bassDialogPlayText: @Composable RowScope.() -> Unit = { Text("▶ Play") }
    /**
     * The field name mentions reverb, but the shown title is the broader "Effects".
     */
    @JvmField
    val kitReverbTitle: @Composable () -> Unit = { Text("Effects") }
}
