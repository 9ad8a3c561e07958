/*
 * Walks MainActivity's steps from dancer to outfit, music and stage with the Compose rule. It
 * checks labels and content descriptions built from the Studio catalogs, and which step buttons
 * are enabled. The practice clip tests move Robolectric's system clock and the activity lifecycle.
 * They check that the clip closes, and its VideoView stops, once 30 minutes have passed since it
 * opened.
 */
package com.zenretec.magicaldance

import android.net.Uri
import android.widget.VideoView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVideoView

@RunWith(AndroidJUnit4::class)
class StudioStepsTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()

    @Test fun avatarStepShowsTheCastAndNamesTheChoiceOnTheStepButton() {
        Studio.avatars.forEach {
            screen.onNodeWithText("${it.height} · ${it.build} · ${it.age}").assertExists()
            screen.onNodeWithContentDescription(it.name).assertExists()
        }
        screen.click("Meera")
        // The forward button names the picked dancer, so after picking Meera it reads Dress Meera
        // and leads to the outfit step.
        screen.click("Dress Meera")
        screen.onNodeWithText("Choose an outfit").assertExists()
    }

    @Test fun costumeStepDrawsTheChosenAvatarInTheChosenOutfit() {
        screen.click("Tara")
        screen.click("Next")
        Studio.costumes.forEach { screen.onNodeWithText(it.subtitle).assertExists() }
        screen.click("Saree")
        // Content descriptions read "<avatar> in <costume>: <movement>", and the preview outside
        // rehearsal shows sway.
        screen.onNodeWithContentDescription("Tara in Saree: sway").assertExists()
    }

    @Test fun backAndNextMoveBetweenTheSteps() {
        // Dress Aanya is clickable without any pick, so Aanya is chosen from the start.
        screen.click("Dress Aanya")
        screen.click("‹  Back")
        screen.onNodeWithText("Choose your dancer").assertExists()
        screen.click("Next")
        screen.click("Find your rhythm")
        screen.onNodeWithText("Choose your music").assertExists()
        screen.click("Set the stage")
        screen.onNodeWithText("Create magical dance").assertIsEnabled()
    }

    @Test fun ownAudioNeedsAPickedFileAndAcceptedRights() {
        screen.click("Next"); screen.click("Next")
        Studio.tracks.forEach { screen.onNodeWithText("${it.mood} · ${it.bpm} bpm").assertExists() }
        // Until the rights box is ticked, both Next and the Set the stage button stay disabled; a
        // substring match is used for the latter.
        screen.useOwnAudio(Uri.parse("content://downloads.test/audio/7"), "my song.mp3")
        screen.onNodeWithText("♫  Change your audio file").assertExists()
        screen.onNodeWithText("Next").assertIsNotEnabled()
        screen.onNodeWithText("Set the stage", substring = true).assertIsNotEnabled()
        screen.click("I own this audio or have the rights to use it")
        screen.click("Next")
        screen.onNodeWithText("Create magical dance").assertIsEnabled()
    }

    @Test fun practiceClipCloses30MinutesAfterItOpens() {
        screen.toStage()
        screen.click("Review practice clip first")
        // Going down to STARTED and back to RESUMED reruns the resume path. That is where the test
        // expects the elapsed time to be checked.
        fun resume() = screen.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        // After 29 minutes the clip stays open, and one more minute, exactly 30, closes it. So 30
        // minutes itself counts as expired.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(29)); resume()
        screen.onNodeWithText("Practice clip").assertExists()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); resume()
        screen.onNodeWithText("Practice clip").assertDoesNotExist()
    }

    @Test fun practiceClipPlaysTheOwnFileInAVideoViewAndStopsIt() {
        val uri = Uri.parse("content://downloads.test/audio/9")
        screen.click("Next"); screen.click("Next")
        screen.useOwnAudio(uri, "song.mp3")
        screen.click("I own this audio or have the rights to use it")
        screen.click("Next")
        screen.click("Review practice clip first")
        screen.waitForIdle()
        // Robolectric's shadow records the URI and the last start, pause or stop call made on the
        // VideoView.
        val video = shadowOf(screen.activity.window.decorView.findVideoView())
        assertEquals(uri.toString(), video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Moving down to STARTED pauses the activity, and the test expects the clip to pause with
        // it. On resume after 30 minutes the clip is stopped instead of restarted.
        screen.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30))
        screen.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        screen.waitForIdle()
        assertEquals(ShadowVideoView.STOP, video.currentVideoState)
    }

    /**
     * Searches depth-first. A leaf that is not a VideoView throws, runCatching turns that into
     * null, and firstNotNullOf keeps the first child subtree that yields a VideoView. It throws
     * NoSuchElementException when none does.
     */
    private fun android.view.View.findVideoView(): VideoView = when (this) {
        is VideoView -> this
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOf { runCatching { getChildAt(it).findVideoView() }.getOrNull() }
        else -> error("no VideoView")
    }
}
