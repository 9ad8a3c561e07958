/*
 * Unit checks of the pure rules in Studio and DancePlan and of the portrait slicing, run under
 * Robolectric to get a real Context.
 */
package com.zenretec.magicaldance

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun previewNeedsRightsForOwnAudioAndNoReferenceSteps() {
        assertTrue(Studio.canPreview(customAudio = false, acceptedRights = false, referenceSteps = false))
        assertFalse(Studio.canPreview(customAudio = true, acceptedRights = false, referenceSteps = false))
        assertTrue(Studio.canPreview(customAudio = true, acceptedRights = true, referenceSteps = false))
        assertFalse(Studio.canPreview(customAudio = false, acceptedRights = true, referenceSteps = true))
    }

    @Test fun previewExpiresAtExactlyThirtyMinutesUnlessUnstamped() {
        // Thirty minutes is 1,800,000 ms: one ms short of it the preview is still live, and
        // reaching it exactly expires the preview.
        assertFalse(Studio.isExpired(1_000, 1_000 + 30 * 60_000 - 1))
        assertTrue(Studio.isExpired(1_000, 1_000 + 30 * 60_000))
        // A zero stamp counts as never opened and never expires.
        assertFalse(Studio.isExpired(0, Long.MAX_VALUE))
    }

    @Test fun movementFallsBackToSwayInGapsAndAfterTheEnd() {
        val plan = DancePlan("t", "local", listOf(DanceSegment(0f, 2f, "turn"), DanceSegment(3f, 5f, "arm-wave")))
        // End times are exclusive: 2.5 falls in the gap, 3 starts arm-wave, and 5, the last end,
        // gives sway.
        assertEquals(listOf("turn", "sway", "arm-wave", "sway"), listOf(1f, 2.5f, 3f, 5f).map(plan::movementAt))
    }

    @Test fun portraitsAreFiveEqualColumnsOfTheCastSheet() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Five portraits, each 60 px wide; index 5 lies past the sheet and yields null.
        assertEquals(List(5) { 60 }, (0 until 5).map { PortraitCache.get(context, it)!!.width })
        assertNull(PortraitCache.get(context, 5))
    }
}
