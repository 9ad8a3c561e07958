/*
 * Immutable value pairing a costume id with its name and subtitle.
 */
package com.zenretec.magicaldance

data class Costume(
    val id: String,
    val name: String,
    val subtitle: String
)
