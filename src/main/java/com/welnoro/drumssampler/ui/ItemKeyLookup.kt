/*
 * Turns a per-track key function into a lookup by index into items.
 */
package com.welnoro.drumssampler.ui

import com.welnoro.drumssampler.audio.KitTrack

internal class ItemKeyLookup(
    val key: (KitTrack) -> Any?,
    val items: List<KitTrack>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
