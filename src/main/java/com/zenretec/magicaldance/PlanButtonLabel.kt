/*
 * Button label driven by a shared planning flag: while the flag is true, a small spinner and a gap
 * come before a progress caption; otherwise only the action caption shows.
 */
package com.zenretec.magicaldance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PlanButtonLabel(planning: MutableState<Boolean>) {
    // This composable reads planning.value here and in the Text below, so it recomposes whenever
    // the caller flips the flag.
    if (planning.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
    }
    Text(
        if (planning.value) "Shaping your flow…" else "Personalize rehearsal choreography",
        fontSize = 12.sp
    )
}
