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
 * The lambda names end in numbers that don't follow naming rules, and nothing inside this object
 * reads them; the suppression silences both warnings.
 */
@Suppress("UNUSED", "ClassName")
object ComposableSingletonsDrumsSamplerScreenKt {
    @JvmField
    val lambdaMinus1805698576: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(24.dp)) }
    @JvmField
    val lambdaMinus826790159: @Composable RowScope.() -> Unit = { Text("<", fontSize = 28.sp, fontWeight = FontWeight.Bold) }
    @JvmField
    val lambda1635000377: @Composable () -> Unit = { PowerIcon() }
    @JvmField
    val lambda707062374: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val lambda1019073720: @Composable () -> Unit = { Text("⚙", fontSize = 30.sp) }
    /**
     * onClick is passed in rather than captured, which keeps this lambda shareable. Its button
     * content is the shared gear lambda above rather than a new one.
     */
    @JvmField
    val lambdaMinus1313327210: @Composable (onClick: () -> Unit) -> Unit = { onClick -> IconButton(onClick = onClick, content = lambda1019073720) }
    @JvmField
    val lambda356543567: @Composable () -> Unit = { Text("⚙", fontSize = 30.sp) }
    /**
     * The gear is a separate field from the one above, so changing one does not change the other.
     */
    @JvmField
    val lambdaMinus641472428: @Composable (onClick: () -> Unit) -> Unit = { onClick -> TabletSidebarButton(onClick, Modifier.fillMaxSize(), lambda356543567) }
    @JvmField
    val lambdaMinus1477264927: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val lambdaMinus1829423940: @Composable () -> Unit = { Text("<", fontSize = 30.sp, fontWeight = FontWeight.Bold) }
    @JvmField
    val lambdaMinus563520360: @Composable () -> Unit = { PowerIcon() }
    @JvmField
    val lambda1942737579: @Composable () -> Unit = { Text("Exit Drums Sampler?") }
    @JvmField
    val lambdaMinus2106106166: @Composable () -> Unit = { Text("This will stop playback and close the app completely.") }
    @JvmField
    val lambdaMinus961619374: @Composable RowScope.() -> Unit = { Text("Exit") }
    @JvmField
    val lambdaMinus469372272: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * All dropdown labels share ANCHORED_DROPDOWN_ITEM_FONT_SIZE so the menus line up. Adding an
     * item without it makes that item a different size from the rest.
     */
    @JvmField
    val lambdaMinus157885003: @Composable () -> Unit = { Text("Audio Engine", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambda1639565460: @Composable () -> Unit = { Text("Backup", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambdaMinus857951373: @Composable () -> Unit = { Text("System", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    /**
     * contentDescription is null, so accessibility services skip this image. ContentScale.Fit
     * keeps the drawable's aspect ratio inside the filled area. The white tint at 35% alpha gives
     * a faint watermark.
     */
    @JvmField
    val lambdaMinus1701419231: @Composable () -> Unit = {
            Image(
                painter = painterResource(R.drawable.ic_synth_bass),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.35f))
            )
        }
    /**
     * Uses the same decorative settings as the synth bass image, so the two stay visually
     * consistent.
     */
    @JvmField
    val lambdaMinus433254966: @Composable () -> Unit = {
            Image(
                painter = painterResource(R.drawable.ic_bass_guitar),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.35f))
            )
        }
    @JvmField
    val lambdaMinus1451567510: @Composable () -> Unit = { SafeShieldIcon() }
    @JvmField
    val lambda147523466: @Composable () -> Unit = { Text("EDIT", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE, fontWeight = FontWeight.Bold) }
    @JvmField
    val lambda494412911: @Composable () -> Unit = { Text("Rename", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambdaMinus45623706: @Composable () -> Unit = { Text("Copy", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambdaMinus1194327065: @Composable () -> Unit = { Text("Swap", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambda1951936872: @Composable () -> Unit = { Text("Safe", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambda803233513: @Composable () -> Unit = { Text("Export Kit", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambdaMinus345469846: @Composable () -> Unit = { Text("Import Kit", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambda1612943795: @Composable () -> Unit = { Text("Kit Details") }
    @JvmField
    val lambda179398689: @Composable () -> Unit = { Text("None") }
    @JvmField
    val lambda780671640: @Composable () -> Unit = { Text("Acoustic Kit") }
    @JvmField
    val lambda1612737433: @Composable () -> Unit = { Text("Electronic Kit") }
    @JvmField
    val lambdaMinus1850164070: @Composable () -> Unit = { Text("Drum Machine") }
    /**
     * The several "Cancel" fields are independent. Changing the wording in one dialog leaves the
     * others as they are.
     */
    @JvmField
    val lambdaMinus1777036518: @Composable RowScope.() -> Unit = { Text("Save") }
    @JvmField
    val lambda1365433048: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambdaMinus1322215231: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambda746323017: @Composable () -> Unit = { Text("Import kit") }
    @JvmField
    val lambdaMinus1424749584: @Composable RowScope.() -> Unit = { Text("Import") }
    @JvmField
    val lambdaMinus854477778: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambda1829234290: @Composable () -> Unit = { Text("Import kit") }
    @JvmField
    val lambdaMinus1512396711: @Composable RowScope.() -> Unit = { Text("Import") }
    @JvmField
    val lambda1057962263: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambdaMinus1321935982: @Composable () -> Unit = { Text("Import backup?") }
    /**
     * This wording promises that kits marked Safe survive an import. It has to match whatever the
     * import actually keeps.
     */
    @JvmField
    val lambdaMinus1714934927: @Composable () -> Unit = { Text("This replaces every kit that isn't marked Safe, and every setting currently on this device with what's in the file. This can't be undone.") }
    @JvmField
    val lambda235579641: @Composable RowScope.() -> Unit = { Text("Import") }
    @JvmField
    val lambdaMinus550418249: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambda59057220: @Composable () -> Unit = { Text("Copy Synth Bass to...") }
    @JvmField
    val lambda290073981: @Composable RowScope.() -> Unit = { Text("Copy") }
    @JvmField
    val lambdaMinus254798593: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambdaMinus460600649: @Composable RowScope.() -> Unit = { Text("Copy") }
    @JvmField
    val lambda520354165: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambdaMinus1437920368: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val lambda1168186682: @Composable () -> Unit = { Text("Copy", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambda1124215857: @Composable () -> Unit = { Text("Edit", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambdaMinus2107562830: @Composable () -> Unit = { Text("Clear", fontSize = ANCHORED_DROPDOWN_ITEM_FONT_SIZE) }
    @JvmField
    val lambda1742041902: @Composable () -> Unit = { EffectsIcon() }
    @JvmField
    val lambdaMinus1254060041: @Composable () -> Unit = { Text("Clear sample?") }
    @JvmField
    val lambda1120602160: @Composable RowScope.() -> Unit = { Text("Clear") }
    @JvmField
    val lambdaMinus154321486: @Composable RowScope.() -> Unit = { Text("Cancel") }
    @JvmField
    val lambdaMinus75168823: @Composable RowScope.() -> Unit = { Text("Close") }
    @JvmField
    val lambda269659339: @Composable RowScope.() -> Unit = { Text("▶ Play") }
    @JvmField
    val lambdaMinus1386446896: @Composable () -> Unit = { Text("Effects") }
}
