/*
 * Extension helpers on the Compose test rule that drive MainActivity the way a user would, shared
 * by RehearsalTest.
 */
package com.zenretec.magicaldance

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

typealias Screen = AndroidComposeTestRule<*, MainActivity>

// StudioActions sits below the scrolling steps, so only nodes inside them scroll into view first.
fun Screen.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

/**
 * From the avatar step, three Nexts pass the outfit and music steps to reach the stage, and the
 * demo track needs no rights.
 */
fun Screen.toStage() = listOf("Next", "Next", "Next").forEach(::click)

/** Starts the rehearsal with the test clock under the test's control, one second in. */
fun Screen.startRehearsal() {
    val button = onNodeWithText("Try illustrated rehearsal").performScrollTo()
    // The scroll above runs while the clock still advances; freezing it before the click means the
    // frame loop moves only when the test advances it.
    mainClock.autoAdvance = false
    button.performClick()
    mainClock.advanceTimeBy(1_000)
}

/** Picks an own audio file through the system picker's result and makes it the music. */
fun Screen.useOwnAudio(uri: Uri, name: String) {
    click("+  Choose your own audio")
    // Answers the DISPLAY_NAME query for this uri with one row holding the given name.
    shadowOf(activity.contentResolver).setCursor(uri, object : BaseCursor() {
        override fun moveToFirst() = true
        override fun getString(columnIndex: Int) = name
        override fun close() = Unit
    })
    val picker = shadowOf(activity).nextStartedActivityForResult
    // Delivers the picked uri to the GetContent launcher as a successful result.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
    click("Use $name")
}
