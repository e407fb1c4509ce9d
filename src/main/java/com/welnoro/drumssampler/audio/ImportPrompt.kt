package com.welnoro.drumssampler.audio

/**
 * Details for an import prompt. [fileKits] lists (index, name) pairs of the kits
 * found in the picked file.
 */
data class ImportPrompt(
    val kitCount: Int,
    val kitName: String?,
    val fileKits: List<Pair<Int, String>> = emptyList(),
    /** Target slot for the import, or null when none is set. */
    val intoSlot: Int? = null,
)
