/*
 * Runs a studio search with the current query, then writes the results, a status message and the
 * loading flag into state the caller owns.
 */
package com.zenretec.magicaldance

import androidx.compose.runtime.MutableState

internal suspend fun searchYouTubeReferences(
    query: MutableState<String>,
    results: MutableState<List<YouTubeReference>>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    // runCatching catches any exception, so a failed search clears the results instead of
    // propagating, and loading is reset on both paths.
    runCatching { StudioApi.search(query.value) }
        .onSuccess {
            results.value = it
            message.value = if (it.isEmpty()) "No matching results found." else null
        }
        .onFailure {
            results.value = emptyList()
            message.value = "In-app YouTube search is not connected yet. You can open YouTube to find a reference."
        }
    loading.value = false
}
