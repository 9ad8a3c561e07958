/*
 * A timed movement that movementAt matches from its start, inclusive, to its end, exclusive.
 */
package com.zenretec.magicaldance

data class DanceSegment(
    val startSeconds: Float,
    val endSeconds: Float,
    val movement: String,
)
