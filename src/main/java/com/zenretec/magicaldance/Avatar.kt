/*
 * Immutable value grouping one avatar's identifiers and appearance fields, compared by content.
 */
package com.zenretec.magicaldance

data class Avatar(
    val id: String,
    val name: String,
    val height: String,
    val build: String,
    val age: Int,
    val skin: Long,
    val accent: Long,
    val hair: Int
)
