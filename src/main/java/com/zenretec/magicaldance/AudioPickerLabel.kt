/*
 * Label for the audio picker button whose text follows the shared customAudio holder; as an
 * operator invoke on RowScope, callers run it inside a button's content through with.
 */
package com.zenretec.magicaldance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AudioPickerLabel(private val customAudio: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Offers to change the audio once a custom track is chosen, otherwise a first pick.
        Text(if (customAudio.value) "\u266b  Change your audio file" else "+  Choose your own audio")
    }
}
