package com.welnoro.drumssampler.ui

/** Stable content type lambda - defined once, never recreated. */
internal val DefaultContentType: (Any?) -> Nothing? = { _ -> null }
