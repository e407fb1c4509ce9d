/*
 * Provides a kit label formatter and a Compose dialog for editing one track's name and MIDI note.
 * RenameTrackDialog keeps a draft name, note text and learn flag keyed to the track's id, and only
 * hands an edited copy of the track to onSave when confirmed. MIDI learn takes two steps: the
 * Learn button sets the flag and calls onStartMidiLearn, then the caller supplies midiLearnedNote,
 * which the dialog copies into the note field before calling onMidiLearnConsumed. On save the note
 * text is parsed and clamped to 0..127, so "200" becomes 127 and empty text keeps the track's
 * current note.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welnoro.drumssampler.audio.KitSummary
import com.welnoro.drumssampler.audio.KitTrack

/**
 * A positive slot is prefixed, so slot 3 named "Rock" shows "3. Rock"; slot 0 or below shows the
 * bare name.
 */
fun kitDisplayName(summary: KitSummary): String =
    if (summary.slot > 0) "${summary.slot}. ${summary.name}" else summary.name

/** Outlined field that auto-focuses when shown and preselects its current text. OutlinedTextField
 *  has no autoFocus param, so we drive a FocusRequester ourselves. */
@Composable
fun AutoFocusNameField(
    initial: String,
    onValueChange: (String) -> Unit,
    label: (@Composable () -> Unit)? = null,
) {
    // Seed with the full current name selected, so typing replaces it outright.
    var state by remember {
        mutableStateOf(TextFieldValue(initial, selection = TextRange(0, initial.length)))
    }
    // Remembered so the same requester stays attached to the field's modifier across
    // recompositions.
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the field enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // The text state is local and seeded only on first composition, so later changes to initial
    // are not reflected.
    OutlinedTextField(
        value = state,
        onValueChange = { state = it; onValueChange(it.text) },
        modifier = Modifier.focusRequester(requester),
        label = label,
        singleLine = true,
    )
}

@Composable
fun RenameTrackDialog(
    track: KitTrack,
    midiLearnedNote: Int?,
    onStartMidiLearn: () -> Unit,
    onMidiLearnConsumed: () -> Unit,
    onDismiss: () -> Unit,
    onSave: (KitTrack) -> Unit,
) {
    // Keyed on trackId, so opening the dialog for a different track resets all drafts while
    // recompositions for the same track keep the edits.
    var name by remember(track.trackId) { mutableStateOf(track.name) }
    var midiNoteText by remember(track.trackId) { mutableStateOf(track.midiNote.toString()) }
    var isLearning by remember(track.trackId) { mutableStateOf(false) }

    // Apply learned note when it arrives.
    LaunchedEffect(midiLearnedNote) {
        if (isLearning && midiLearnedNote != null) {
            midiNoteText = midiLearnedNote.toString()
            isLearning = false
            // Called only after the note is applied, so a rerun with null or outside learning does
            // nothing here.
            onMidiLearnConsumed()
        }
    }

    // On save, a blank name falls back to the existing name; the sound source stays as it was.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val note = midiNoteText.toIntOrNull()?.coerceIn(0, 127) ?: track.midiNote
                val newName = name.ifBlank { track.name }
                onSave(track.copy(name = newName, midiNote = note))
            }) { Text("") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("") }
        },
        title = {},
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The field reads name only as its starting text and reports edits back through
                // the callback.
                AutoFocusNameField(
                    initial = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Keeps at most three digits, e.g. "1a5x9" becomes "159"; the 0..127 range is
                    // enforced only on save.
                    OutlinedTextField(
                        value = midiNoteText,
                        onValueChange = { s ->
                            midiNoteText = s.filter { it.isDigit() }.take(3)
                        },
                        modifier = Modifier.weight(1f),
                        label = { },
                    )
                    Spacer(Modifier.width(8.dp))
                    // Disabled while listening so a second press cannot restart learn; the flag
                    // clears when a learned note is applied or the track id changes.
                    Button(
                        onClick = {
                            isLearning = true
                            onStartMidiLearn()
                        },
                        enabled = !isLearning,
                    ) {
                        Text(if (isLearning) "Listening…" else "Learn")
                    }
                }
                // The hint shows only while waiting for a learned note.
                if (isLearning) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Hit a pad/key on your MIDI device now.",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                    )
                }
            }
        },
    )
}
