package com.welnoro.drumssampler.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welnoro.drumssampler.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The start command (see README): launches MainActivity under Robolectric, the app's host here,
 * with the stand-ins of stubs/ in place and a stand-in USB MIDI keyboard plugged in, waits until
 * the main screen is composed, prints the texts it shows, and ends. Its name keeps it out of the
 * test run; it runs on its own (-Dtest=AppStart), on a screen tall enough for all 24 pads.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        StubDocuments.install(rule.activity)
        StubMidi.plugIn("Stand-in USB keyboard")
        rule.waitForIdle()
        println("== Drums Sampler: main screen ==")
        printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach(::printTexts)
    }
}
