/*
 * Turns a per-track content type function into a lookup by index into items.
 */
package com.welnoro.drumssampler.ui

import com.welnoro.drumssampler.audio.KitTrack

internal class ItemContentTypeLookup(
    val contentType: (KitTrack) -> Any?,
    val items: List<KitTrack>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
