package com.welnoro.drumssampler.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction

/** Scrolls the node into view when it sits in a scrolling page or dialog; otherwise leaves it. */
internal fun SemanticsNodeInteraction.shown() = apply {
    var p = fetchSemanticsNode().parent
    while (p != null && SemanticsActions.ScrollBy !in p.config) p = p.parent
    if (p != null) performScrollTo()
}

/** Moves a slider as a drag would: the value, then the finished report that saves it. */
internal fun SemanticsNodeInteraction.set(v: Float) = shown().performSemanticsAction(SemanticsActions.SetProgress) { it(v) }

internal fun SemanticsNodeInteractionsProvider.tap(tag: String) = onNodeWithTag(tag).shown().performClick()

internal fun SemanticsNodeInteractionsProvider.click(text: String) = onNodeWithText(text).shown().performClick()
