/*
 * Draws the next-step button's row as a step-dependent label, a 14 dp gap, then an arrow.
 */
package com.zenretec.magicaldance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Label of the "next step" button, chosen by the current studio step.
@Composable
internal fun RowScope.StepRowContent(avatar: Avatar, step: MutableIntState) {
    // Step 0 appends the avatar's name after "Dress ", step 1 gives the rhythm label, and every
    // other value, negative or above 1, falls to "Set the stage". Reading intValue subscribes this
    // composable, so changing step relabels the button.
    Text(when (step.intValue) { 0 -> "Dress " + avatar.name; 1 -> "Find your rhythm"; else -> "Set the stage" }, fontSize=15.sp, fontWeight=FontWeight.SemiBold); Spacer(Modifier.width(14.dp)); Text("→", fontSize=20.sp)
}
