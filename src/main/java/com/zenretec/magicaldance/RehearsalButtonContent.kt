/*
 * Supplies the text shown inside the illustrated-rehearsal button's row.
 */
package com.zenretec.magicaldance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * When disabled, the label keeps Muted but drops its alpha to 0.3.
 */
@Composable
internal fun RowScope.RehearsalButtonContent(enabled: Boolean) = Text("Try illustrated rehearsal", color=if (enabled) Muted else Muted.copy(alpha=.3f), fontSize=13.sp)
