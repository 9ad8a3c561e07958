/*
 * Starts StudioStandIn and points the magicaldance.studio.url property at it. It then logs the
 * health call's result and prints every text and content description on MainActivity's first
 * screen.
 */
package com.zenretec.magicaldance

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenretec.magicaldance.stubs.StudioStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start, not a test (surefire's default names leave it out): MainActivity under
 * Robolectric with the studio stand-in, printing what the first screen shows.
 * Run: mvn -q test -Dtest=RunStudio
 */
@RunWith(AndroidJUnit4::class)
class RunStudio {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    /**
     * use closes StudioStandIn when the body ends, even on failure.
     */
    @Test fun start() = StudioStandIn().use { studio ->
        System.setProperty("magicaldance.studio.url", studio.url)
        println("Studio stand-in at ${studio.url}: ${runBlocking { StudioApi.health() }}")
        // An always-true matcher over the unmerged tree lists every node separately; nodes without
        // text or a description add nothing.
        screen.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } + it.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() } }
            .forEach { println(it) }
    }
}
