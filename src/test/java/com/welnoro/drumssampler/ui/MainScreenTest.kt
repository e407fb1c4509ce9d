/*
 * Drives MainActivity's main screen through Compose test tags, texts and content descriptions, and
 * checks the result in the kit repository, the native engine's peak level or the screen. kit(slot)
 * reloads a kit from the repository after each change, so the checks see what was saved, not only
 * what is shown. Pads sit in a scrolling list, so a pad is scrolled into view before it is
 * clicked.
 */
package com.welnoro.drumssampler.ui

import android.os.Process
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.MainActivity
import com.welnoro.drumssampler.answerPicker
import com.welnoro.drumssampler.audio.KitIcon
import com.welnoro.drumssampler.audio.MUTE_DB
import com.welnoro.drumssampler.audio.NativeEngine
import com.welnoro.drumssampler.audio.SoundSource
import com.welnoro.drumssampler.audio.dbToLinear
import com.welnoro.drumssampler.stubs.StubMidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowProcess

/** The main screen of #6 through MainActivity: pads, kits, bass, header and their dialogs. */
@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val act get() = rule.activity
    /**
     * Loads the kit in the given slot; it throws if no listed kit has that slot.
     */
    private fun kit(slot: Int) = act.kitRepository.run { loadKit(listKits().first { it.slot == slot }.id)!! }
    private fun tag(t: String) = rule.onNodeWithTag(t)
    private fun kitMenu(slot: Int, item: String) { tag("kit-menu-$slot").performClick(); rule.click(item) }
    private fun padMenu(id: Int, item: String) { tag("pad-menu-$id").performClick(); rule.click(item) }
    private val peak get() = NativeEngine.nativeGetPeakDb()

    @Test
    fun freshStartShowsFactoryKitWhosePadsWithSamplesPlay() {
        tag("kit-name").assertTextEquals("1. Acoustic")
        // Silences the engine so the peak starts at MUTE_DB.
        NativeEngine.nativeAllNotesOff()
        tag("pad-list").performScrollToNode(hasTestTag("pad-2"))
        tag("pad-2").performClick()
        // Pad 2 of the factory kit has no sample, so the peak stays at MUTE_DB.
        assertEquals(MUTE_DB, peak)
        tag("pad-list").performScrollToNode(hasTestTag("pad-0"))
        tag("pad-0").performClick()
        assertTrue(peak > MUTE_DB)
    }

    @Test
    fun clearSampleEmptiesPadAndCancelledPickerStoresNothing() {
        val before = kit(1)
        tag("edit-toggle").performClick()
        padMenu(0, "Load sample")
        // Cancelling the picker leaves the kit equal to what it was before.
        act.answerPicker(null)
        assertEquals(before, kit(1))
        padMenu(0, "Clear")
        // The second Clear confirms the action in a dialog.
        rule.click("Clear")
        assertFalse(kit(1).tracks[0].hasSample)
        tag("pad-0").assert(hasText("No sample"))
    }

    @Test
    fun kitDetailsRenamesAndSetsIconAndBlankNameKeepsOldName() {
        kitMenu(1, "Rename")
        rule.onNode(hasSetTextAction()).performTextReplacement("Rock")
        // Picks the drum machine icon and colour 3, then saves.
        rule.tap("icon-DRUM_MACHINE"); rule.tap("color-3"); rule.click("Save")
        tag("kit-name").assertTextEquals("1. Rock")
        // The icon's content description is the KitIcon name.
        rule.onNodeWithContentDescription("DRUM_MACHINE").assertExists()
        kitMenu(1, "Rename")
        // With a blank name and icon NONE, the name stays Rock, the icon goes and colour 3 stays.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.tap("icon-NONE"); rule.click("Save")
        tag("kit-name").assertTextEquals("1. Rock")
        tag("kit-icon").assertDoesNotExist()
        with(kit(1)) { assertEquals("Rock", name); assertEquals(KitIcon.NONE, icon); assertEquals(3, backgroundColorIndex) }
    }

    @Test
    fun copyAndSwapKits() {
        // Copying slot 1 into slot 3 brings over its name and samples.
        kitMenu(1, "Copy"); rule.tap("target-kit-3")
        tag("kit-3").assertTextEquals("3. Acoustic")
        assertTrue(kit(3).tracks[0].hasSample)
        // Swapping slot 2 with slot 1 exchanges their kits.
        kitMenu(2, "Swap"); rule.tap("target-kit-1")
        tag("kit-name").assertTextEquals("1. Electronic")
        tag("kit-2").assertTextEquals("2. Acoustic")
    }

    @Test
    fun safeTogglesKitAndShield() {
        kitMenu(1, "Safe")
        rule.onNodeWithContentDescription("Safe kit").assertExists()
        assertTrue(kit(1).safe)
        kitMenu(1, "Safe")
        rule.onNodeWithContentDescription("Safe kit").assertDoesNotExist()
        assertFalse(kit(1).safe)
    }

    @Test
    fun padEditLearnsNoteFromMidiAndBlankNameKeepsName() {
        // Gives pad 0 the FM_BASS source directly in the repository.
        act.kitRepository.saveKit(kit(1).run { copy(tracks = tracks.map { if (it.trackId == 0) it.copy(soundSource = SoundSource.FM_BASS) else it }) })
        // Reselects slot 1 after the direct save.
        tag("kit-1").performClick()
        val keys = StubMidi.plugIn("Pads")
        tag("edit-toggle").performClick()
        padMenu(0, "Edit")
        // Clears the name field; the blank name must keep the name Kick.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.click("Learn")
        // A note-on for note 50 on channel 10, sent while Learn waits, fills the note field.
        rule.runOnIdle { StubMidi.play(keys, 0x99, 50, 100) }
        rule.onAllNodes(hasSetTextAction())[1].assert(hasText("50"))
        // Save is the last of the dialog's buttons, whose texts are empty.
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasText("")).onLast().performClick()
        // The pad keeps its sound source.
        with(kit(1).tracks[0]) { assertEquals(50, midiNote); assertEquals("Kick", name); assertEquals(SoundSource.FM_BASS, soundSource) }
        tag("pad-0").assert(hasText("Note 50"))
    }

    @Test
    fun padEffectsChangesAreSaved() {
        tag("edit-toggle").performClick()
        tag("pad-fx-0").performClick()
        tag("pad-pitchSemitones").set(5f)
        rule.tap("pad-lowCutEnabled")
        rule.tap("pad-lowCutSlopeDb-24")
        rule.click("Done")
        // Pitch, low cut and a low-cut slope of 24 are stored on pad 0.
        with(kit(1).tracks[0]) { assertEquals(5, pitchSemitones); assertTrue(lowCutEnabled); assertEquals(24, lowCutSlopeDb) }
    }

    @Test
    fun bassPanelSavesChangesAndCopiesKitBass() {
        tag("bass-fx").performClick()
        tag("bass-attackMs").set(50f)
        rule.click("Close")
        // With the global bass on, the panel's change is saved to the global bass.
        assertEquals(50f, act.kitRepository.loadGlobalBass().attackMs, 0.01f)
        // With one bass for all kits off, the panel edits the kit's own bass, which copies.
        rule.click("⚙"); rule.click("Audio Engine"); rule.tap("globalBassEnabled"); rule.click("<")
        tag("bass-fx").performClick()
        tag("bass-decayMs").set(900f)
        rule.click("Copy to another kit"); rule.tap("target-kit-2"); rule.click("Copy")
        // The kit's own bass and its copy in slot 2 both hold the new decay.
        assertEquals(900f, kit(1).bassSettings.decayMs, 0.01f)
        assertEquals(900f, kit(2).bassSettings.decayMs, 0.01f)
    }

    @Test
    fun masterFaderSavesVolume() {
        // The fader takes a linear gain; the kit stores it as -6 dB and the label shows that
        // value.
        tag("master-fader").set(dbToLinear(-6f))
        assertEquals(-6f, kit(1).masterVolumeDb, 0.01f)
        rule.onNodeWithText("-6.0 dB").assertExists()
    }

    @Test
    fun kitReverbDialogSavesEachChange() {
        rule.onAllNodesWithContentDescription("Effects").onFirst().performClick() // the top bar's, not bass-fx
        tag("reverbTime").set(0.8f)
        tag("reverbLfDamping").set(0.1f)
        rule.click("Done")
        // HF damping is never touched and is expected at 0.75.
        with(kit(1)) { assertEquals(0.8f, reverbTime, 1e-4f); assertEquals(0.75f, reverbHfDamping, 1e-4f); assertEquals(0.1f, reverbLfDamping, 1e-4f) }
    }

    @Test
    fun exitDialogCancelsOrEndsTheApp() {
        // Held before Exit, so the finishing check runs on this instance.
        val activity = act
        rule.onNodeWithContentDescription("Power").performClick()
        rule.click("Cancel")
        rule.onNodeWithText("Exit Drums Sampler?").assertDoesNotExist()
        // Cancel closes the dialog without ending the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        rule.onNodeWithContentDescription("Power").performClick()
        rule.click("Exit")
        // Robolectric records the kill instead of ending the JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // Exit also finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
