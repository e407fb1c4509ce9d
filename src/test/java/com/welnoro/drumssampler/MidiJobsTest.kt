/*
 * Plugs a USB device from StubMidi into a running MainActivity, sends it raw MIDI bytes, and
 * checks the connection text, the native engine's peak level and the main screen. Each send runs
 * on the idle main thread and is followed by waitForIdle, so the app has handled the bytes before
 * any assertion.
 */
package com.welnoro.drumssampler

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.audio.NativeEngine
import com.welnoro.drumssampler.stubs.StubMidi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** MIDI from a stand-in USB device, played into MainActivity as the app joins it. */
@RunWith(AndroidJUnit4::class)
class MidiJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun plugIn() = StubMidi.plugIn("Test Pads").also { rule.waitForIdle() }

    private fun play(device: android.media.midi.MidiDeviceInfo, vararg bytes: Int) {
        rule.runOnIdle { StubMidi.play(device, *bytes) }
        rule.waitForIdle()
    }

    private fun midiPage() {
        rule.onNodeWithText("⚙").performClick()
        rule.onNodeWithText("MIDI").performClick()
    }

    /** Turns a MIDI page switch on the way a person does, then goes back to the main screen. */
    private fun switchOn(tag: String) {
        midiPage()
        rule.onNodeWithTag(tag).performScrollTo().performClick().assertIsOn()
        rule.onNodeWithText("<").performClick()
    }

    /**
     * The engine's current peak in dB; these tests read -1000 as silence.
     */
    private val peak get() = NativeEngine.nativeGetPeakDb()

    @Test
    fun devicePluggedInAfterStartConnectsAndShowsItsName() {
        plugIn()
        midiPage()
        rule.onNodeWithText("Connection: Listening to: Test Pads").assertExists()
        rule.onNodeWithText("• Test Pads").assertExists()
    }

    @Test
    fun drumsNoteOnPlaysPadAndNoteOffReleasesIt() {
        val pads = plugIn()
        // 0x99 is note-on on MIDI channel 10, here note 33 at velocity 100; 0x89 below is its
        // note-off.
        play(pads, 0x99, 33, 100)
        assertTrue(peak > -1000f)
        play(pads, 0x89, 33, 0)
        assertEquals(-1000f, peak)
    }

    @Test
    fun bassNotePlaysFmVoiceAndMuteStopsIt() {
        rule.onNodeWithTag("bass-fx").performClick()
        // Sets the bass volume slider's progress to 0 before closing the panel.
        rule.onNodeWithTag("bass-volumeDb").performSemanticsAction(SemanticsActions.SetProgress) { it(0f) }
        rule.onNodeWithText("Close").performClick()
        val keys = plugIn()
        // 0x91 is note-on on channel 2, which reaches the bass voice.
        play(keys, 0x91, 40, 100)
        assertTrue(peak > -1000f)
        // Muting stops the sounding note at once, and a later note stays silent.
        rule.onNodeWithTag("bass-mute").performClick().assertIsOn()
        assertEquals(-1000f, peak)
        play(keys, 0x91, 43, 100)
        assertEquals(-1000f, peak)
    }

    @Test
    fun kitSwitchPadPicksKitByVelocity() {
        switchOn("kitSwitchEnabled")
        // Note 80 at velocity 32 on channel 10; the test expects this to select slot 2.
        play(plugIn(), 0x99, 80, 32)
        rule.onNodeWithTag("kit-name").assertTextEquals("2. Electronic")
    }

    @Test
    fun cp33FaderCrossingThresholdMutesAndUnmutesBass() {
        switchOn("cp33BassZoneEnabled")
        val piano = plugIn()
        // 0xB1 is a control change on channel 2, controller 7. Value 100 mutes the bass and value
        // 0 unmutes it.
        play(piano, 0xB1, 7, 100)
        rule.onNodeWithTag("bass-mute").assertIsOn()
        play(piano, 0xB1, 7, 0)
        rule.onNodeWithTag("bass-mute").assertIsOff()
    }
}
