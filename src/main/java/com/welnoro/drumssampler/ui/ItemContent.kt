/*
 * Builds one lazy-list row: it takes the track at the given index and hands TrackRow callbacks
 * that are each bound to that track. Edit and copy actions do not call out; they write the track
 * into the shared MutableState holders instead.
 */
package com.welnoro.drumssampler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welnoro.drumssampler.audio.KitTrack

internal class ItemContent(
    private val items: List<KitTrack>,
    private val padHitCounters: Map<Int, Int>,
    private val onPadTrigger: (KitTrack) -> Unit,
    private val onLoadSample: (KitTrack, ByteArray, String?) -> Unit,
    private val onClearSample: (KitTrack) -> Unit,
    private val onUpdateTrack: (KitTrack) -> Unit,
    private val onAnalyzeSample: (Int) -> Unit,
    private val editingTrackDelegate: MutableState<KitTrack?>,
    private val copyingPadDelegate: MutableState<KitTrack?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        // A track with no entry in padHitCounters shows 0 hits. The volume callback sends a copy
        // that differs only in volumeDb.
        TrackRow(track, padHitCounters.getOrDefault(track.trackId, 0), { onPadTrigger(track) }, { bytes, fileName ->
            onLoadSample(track, bytes, fileName)
        }, { onClearSample(track) }, { vol -> onUpdateTrack(track.copy(volumeDb = vol)) }, {
            // Setting this state marks the track as being edited.
            editingTrackDelegate.value = track
        }, { copyingPadDelegate.value = track }, { onAnalyzeSample(track.trackId) }, onUpdateTrack)
    }
}
