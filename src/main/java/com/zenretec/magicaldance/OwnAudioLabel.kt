/*
 * Button label naming the picked file from the shared localName holder, for example "Use
 * mine.ogg"; it is an operator invoke on RowScope, called inside a button's content.
 */
package com.zenretec.magicaldance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OwnAudioLabel(private val localName: MutableState<String>) {
    @Composable
    operator fun RowScope.invoke() {
        // At most two lines, so a long file name cannot grow the row without bound.
        Text("Use " + localName.value, maxLines = 2)
    }
}
