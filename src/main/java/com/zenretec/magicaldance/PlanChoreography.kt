/*
 * Requests a dance plan from StudioApi and writes the result, a display message and the finished
 * flag into holders owned by the studio screen; the caller sets planning to true before launching
 * it.
 */
package com.zenretec.magicaldance

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun planChoreography(
    avatar: Avatar,
    costume: Costume,
    track: DemoTrack,
    plan: MutableState<DancePlan?>,
    planMessage: MutableState<String>,
    planning: MutableState<Boolean>
) {
    // A CancellationException is rethrown so cancellation still propagates; planning is then left
    // unchanged, since the reset below is skipped.
    runCatching { StudioApi.plan(avatar, costume, track) }.onSuccess { generated ->
        plan.value = generated
        // Only one source value gets the AI wording, and every other source is reported as the
        // studio's own plan.
        planMessage.value =
            if (generated.source == "openai") "AI choreography ready: ${generated.title}"
            else "Original studio choreography ready: ${generated.title}"
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Drops any earlier plan so a stale one isn't shown beside the error.
        plan.value = null
        planMessage.value = error.message ?: "AI is unavailable. The original illustrated rehearsal is still ready."
    }
    // Cleared after success or failure, not after cancellation.
    planning.value = false
}
