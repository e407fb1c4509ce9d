package com.welnoro.drumssampler.midi

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.stubs.StubMidi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The byte-stream rules the MIDI jobs rest on, fed through a stand-in USB device. */
@RunWith(AndroidJUnit4::class)
class MidiControllerTest {
    private val calls = mutableListOf<String>()
    private val controller = MidiController(
        ApplicationProvider.getApplicationContext(),
        { note, velocity, channel -> calls += "on $note $velocity ch$channel" },
        { note, channel -> calls += "off $note ch$channel" },
        { status, d1, d2 -> calls += "any %02X $d1 $d2".format(status) },
    )
    private val device = StubMidi.plugIn("Test Pads").also { controller.connect(it) }

    private fun play(vararg bytes: Int): List<String> {
        calls.clear()
        StubMidi.play(device, *bytes)
        return calls.filter { !it.startsWith("any") }
    }

    @Test
    fun onlyWholeChannelMessagesAreRead() {
        assertEquals("Listening to: Test Pads", controller.statusSummary())
        // Running data bytes after a message and before any status are skipped.
        assertEquals(listOf("on 36 100 ch10"), play(0x40, 0x99, 36, 100, 38, 90))
        // Real-time bytes between messages are skipped without ending the buffer.
        assertEquals(listOf("on 36 100 ch10", "off 36 ch10"), play(0xF8, 0x99, 36, 100, 0xFE, 0x89, 36, 0))
        // SysEx ends the buffer, the note after it included.
        assertEquals(listOf("on 36 100 ch10"), play(0x99, 36, 100, 0xF0, 0x7E, 0xF7, 0x99, 38, 100))
        // A message cut short is dropped, and its rest in the next buffer is not joined to it.
        assertEquals(emptyList<String>(), play(0x99, 36))
        assertEquals(emptyList<String>(), play(100))
        // Other channel messages only reach the any-message callback.
        play(0xB1, 7, 64)
        assertEquals(listOf("any B1 7 64"), calls)
    }

    @Test
    fun noteOnWithVelocityZeroIsNoteOffAndDoublesDropOnlyWhenAsked() {
        assertEquals(listOf("off 40 ch2"), play(0x91, 40, 0))
        val twice = intArrayOf(0x99, 36, 100, 0x99, 36, 100)
        assertEquals(listOf("on 36 100 ch10", "on 36 100 ch10"), play(*twice))
        controller.ignoreDoubleNotes = true
        assertEquals(listOf("on 36 100 ch10"), play(*twice))
        // The dropped double still reaches the any-message callback.
        assertEquals(2, calls.count { it == "any 99 36 100" })
    }
}
