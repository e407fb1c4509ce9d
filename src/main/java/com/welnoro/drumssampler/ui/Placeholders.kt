package com.welnoro.drumssampler.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnoro.drumssampler.R
import com.welnoro.drumssampler.pushFmSettingsToEngine
import com.welnoro.drumssampler.audio.FmBassSettings
import com.welnoro.drumssampler.audio.KitIcon
import com.welnoro.drumssampler.audio.NativeEngine
import kotlinx.coroutines.delay

/** Font size of every anchored dropdown menu item, so the menus line up. */
val ANCHORED_DROPDOWN_ITEM_FONT_SIZE: TextUnit = 16.sp

/** Material3 dark scheme on pure black, for OLED screens. */
val oledDarkColorScheme = darkColorScheme(
    background = Color.Black,
    onBackground = Color.White,
    surface = Color.Black,
    onSurface = Color.White,
)

/** Kit header backgrounds, picked by Kit.backgroundColorIndex; all dark enough for white text. */
internal val KIT_BACKGROUNDS = listOf(
    Color(0xFF000000), Color(0xFF0D2847), Color(0xFF2E1A47), Color(0xFF471A1A),
    Color(0xFF16402A), Color(0xFF473B12), Color(0xFF123F47), Color(0xFF3A3A3A),
)

internal fun kitBackground(index: Int): Color = KIT_BACKGROUNDS.getOrElse(index) { KIT_BACKGROUNDS[0] }

internal fun kitIconRes(icon: KitIcon): Int? = when (icon) {
    KitIcon.NONE -> null
    KitIcon.ACOUSTIC -> R.drawable.ic_acoustic_drum_kit
    KitIcon.ELECTRONIC -> R.drawable.ic_electro_drum_kit
    KitIcon.DRUM_MACHINE -> R.drawable.ic_drum_machine
}

/**
 * Placeholder icon: one solid shape with a short word on it. The word is drawn only; the
 * semantics carry [description] instead, so the word never doubles a button text of a dialog.
 */
@Composable
private fun WordIcon(word: String, description: String, color: Color, shape: Shape) {
    Box(
        Modifier.size(36.dp).clip(shape).background(color)
            .clearAndSetSemantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(word, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun PowerIcon() = WordIcon("Exit", "Power", Color(0xFFC62828), CircleShape)

@Composable
fun EffectsIcon() = WordIcon("FX", "Effects", Color(0xFF1565C0), RoundedCornerShape(8.dp))

@Composable
fun SafeShieldIcon() = WordIcon("Safe", "Safe kit", Color(0xFF2E7D32), RoundedCornerShape(4.dp, 4.dp, 18.dp, 18.dp))

/** A square sidebar button of the wide (tablet) layout. */
@Composable
fun TabletSidebarButton(onClick: () -> Unit, modifier: Modifier, content: @Composable () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFF1C1C1C))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Sends [bassSettings] to the engine, plays [note] on the FM voice (id -200, as MIDI bass notes
 * use), and releases it after 600 ms, also when the caller is cancelled.
 */
suspend fun playFmTestNote(bassSettings: FmBassSettings, note: Int) {
    pushFmSettingsToEngine(bassSettings)
    with(bassSettings) {
        NativeEngine.nativeNoteOn(
            -200, -200, note, 100,
            volumeDb, reverbSendDb,
            bassEqDb, midEqDb, highEqDb,
            0, 0, 0, 0,
            true,
            effectiveLowCutHz, lowCutSlopeDb,
            0f, 0, 1f,
        )
    }
    try {
        delay(600)
    } finally {
        NativeEngine.nativeNoteOff(-200, note)
    }
}
