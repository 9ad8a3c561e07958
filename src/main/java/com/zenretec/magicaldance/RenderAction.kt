package com.zenretec.magicaldance

import androidx.compose.runtime.MutableState

// Asks the studio to render; any failure shows the beta notice instead of the result.
internal suspend fun renderDance(
    avatar: Avatar,
    costume: Costume,
    track: DemoTrack,
    info: MutableState<String>,
    renderLoading: MutableState<Boolean>
) {
    // Any exception from StudioApi.render is caught, so the user sees the beta notice in info
    // instead of an error.
    info.value = runCatching { StudioApi.render(avatar, costume, track) }.getOrElse {
        "Realistic video generation is not connected in this beta yet. Your avatar, outfit and music selections are ready. The illustrated rehearsal below is a separate, optional preview."
    }
    // This runs after success or fallback alike, so the spinner always clears.
    renderLoading.value = false
}
