/*
 * Maps a playback time onto a list of timed dance segments.
 */
package com.zenretec.magicaldance

data class DancePlan(
    val title: String,
    val source: String,
    val beats: List<DanceSegment>,
) {
    fun movementAt(seconds: Float): String {
        // Segments are half-open, so the first span that matches wins; if none matches, "sway" is
        // returned.
        return beats.firstOrNull { seconds >= it.startSeconds && seconds < it.endSeconds }?.movement ?: "sway"
    }
}
