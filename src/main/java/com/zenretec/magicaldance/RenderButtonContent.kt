/*
 * Fills the render button's row with either a small spinner or the create label, switched by a
 * shared loading flag.
 */
package com.zenretec.magicaldance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Reading renderLoading.value here ties recomposition to the flag, so renderDance setting it false
 * swaps the spinner back to text.
 */
@Composable
internal fun RowScope.RenderButtonContent(renderLoading: MutableState<Boolean>) = if (renderLoading.value) CircularProgressIndicator(Modifier.size(18.dp), color=Night, strokeWidth=2.dp) else Text("✦  Create realistic dance", fontWeight=FontWeight.SemiBold)
