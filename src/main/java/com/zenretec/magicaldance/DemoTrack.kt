package com.zenretec.magicaldance

/**
 * As a data class, two tracks are equal only when all five fields match.
 */
data class DemoTrack(
    val id: String,
    val name: String,
    val mood: String,
    val bpm: Int,
    val root: Double,
)
