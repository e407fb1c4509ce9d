/*
 * A light listing entry built by listKits from kit.json, without tracks.
 */
package com.welnoro.drumssampler.audio

data class KitSummary(
    val id: String,
    val name: String,
    val slot: Int = 0,
    val icon: KitIcon = KitIcon.NONE,
    val backgroundColorIndex: Int = 0,
    val safe: Boolean = false
)
