package com.welnoro.drumssampler.ui

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.MainActivity
import com.welnoro.drumssampler.audio.DynamicEq
import com.welnoro.drumssampler.audio.EngineSettingsStore
import com.welnoro.drumssampler.audio.ScreenOrientationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The settings pages of #7 through MainActivity: each change reaches the stored settings. */
@RunWith(AndroidJUnit4::class)
class SettingsPagesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val act get() = rule.activity
    private val stored get() = EngineSettingsStore(act).settings
    private fun open(page: String) { rule.click("⚙"); rule.click(page) }

    @Test
    fun midiPageStoresChannelAndSwitch() {
        open("MIDI")
        rule.onNodeWithTag("drumsChannel").set(5f)
        rule.tap("ignoreDoubleNotes")
        with(stored) { assertEquals(5, drumsChannel); assertTrue(ignoreDoubleNotes) }
    }

    @Test
    fun audioEnginePageStoresHeadroomAndChoice() {
        open("Audio Engine")
        rule.onNodeWithTag("headroomDb").set(-3f)
        rule.tap("dynamicEq-HARD")
        with(stored) { assertEquals(-3f, headroomDb, 1e-4f); assertEquals(DynamicEq.HARD, dynamicEq) }
    }

    @Test
    fun backupButtonsLaunchTheDocumentPickers() {
        open("Backup")
        val shadow = shadowOf(act)
        while (shadow.nextStartedActivityForResult != null) Unit
        listOf(
            "Export backup" to Intent.ACTION_CREATE_DOCUMENT,
            "Import backup" to Intent.ACTION_OPEN_DOCUMENT,
            "Export for Teensy" to Intent.ACTION_OPEN_DOCUMENT_TREE,
        ).forEach { (button, action) ->
            rule.click(button)
            assertEquals(action, shadow.nextStartedActivityForResult.intent.action)
        }
    }

    @Test
    fun systemPageAppliesUsbAliasOrientationAndOpensPolicySettings() {
        open("System")
        rule.tap("usbAutoLaunchEnabled")
        rule.tap("screenOrientation-UPSIDE_DOWN")
        with(stored) { assertTrue(usbAutoLaunchEnabled); assertEquals(ScreenOrientationMode.UPSIDE_DOWN, screenOrientation) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, act.requestedOrientation)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            act.packageManager.getComponentEnabledSetting(ComponentName(act, "com.welnoro.drumssampler.UsbAttachAlias")),
        )
        rule.click("Grant access")
        val started = generateSequence { shadowOf(act).nextStartedActivity }.map { it.action }.toList()
        assertTrue(started.toString(), Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS in started)
    }
}
