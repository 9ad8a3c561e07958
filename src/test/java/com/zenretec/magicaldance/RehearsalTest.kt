/*
 * Robolectric tests that bring the studio to the stage and start a rehearsal with the test clock
 * frozen. They judge playback through the shadow AudioManager: a focus request means audio
 * started, and an abandoned request means it paused or rewound. They cover the natural end, a
 * transient focus loss, the activity pausing, and playing a picked file through MediaPlayer.
 */
package com.zenretec.magicaldance

import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class RehearsalTest {
    @get:Rule val screen = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each access reads the shadow of the current activity's AudioManager.
     */
    private val audio get() = shadowOf(screen.activity.getSystemService(AudioManager::class.java))

    private fun startRehearsal() {
        screen.startRehearsal()
        assertNotNull("playing holds audio focus", audio.lastAudioFocusRequest)
        assertNull(audio.lastAbandonedAudioFocusRequest)
    }

    @Test fun rehearsalPlaysTheDemoTrackForItsDurationThenRewinds() {
        screen.toStage()
        startRehearsal()
        // The clock already stands 1 s after the click, so this checks 14 s in, while the
        // rehearsal is still playing; the next 2 s reach 16 s, past the end.
        screen.mainClock.advanceTimeBy(13_000)
        assertNull(audio.lastAbandonedAudioFocusRequest)
        screen.mainClock.advanceTimeBy(2_000)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
    }

    @Test fun rehearsalPausesWhenFocusIsLost() {
        screen.toStage()
        startRehearsal()
        // Calls the registered focus listener directly, as the system would on a transient loss.
        audio.lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        screen.mainClock.advanceTimeBy(100)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
    }

    @Test fun rehearsalPausesWithTheActivity() {
        screen.toStage()
        startRehearsal()
        // Moving a resumed activity back to STARTED delivers ON_PAUSE.
        screen.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        screen.mainClock.advanceTimeBy(100)
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
    }

    @Test fun rehearsalWithOwnAudioPlaysThePickedFile() {
        val uri = Uri.parse("content://downloads.test/audio/3")
        // Gives the shadow player a 15,000 ms duration and no preparation delay for the picked
        // uri, so preparing it succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.activity, uri), ShadowMediaPlayer.MediaInfo(15_000, 0))
        var player: ShadowMediaPlayer? = null
        // Keeps the shadow of the most recently created MediaPlayer for the checks below.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> player = shadow }
        // Two Nexts reach the music step.
        screen.click("Next"); screen.click("Next")
        screen.useOwnAudio(uri, "mine.ogg")
        screen.click("I own this audio or have the rights to use it")
        screen.click("Next")
        startRehearsal()
        assertEquals(DataSource.toDataSource(screen.activity, uri), player!!.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
    }
}
