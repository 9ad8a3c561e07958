/*
 * Draws the bar pinned under the studio's scrolling steps: Back and Next while the step counter is
 * below 3, and the create and practice-clip actions from 3 on. Selections arrive as plain values
 * and everything else as the same MutableState holders MagicalDanceApp remembers, so a click here
 * changes that screen's state directly. A render started here goes through renderDance with the
 * shared renderLoading and info holders. Opening the practice clip stamps previewCreated before it
 * sets preview, and the stage page's expiry check reads that stamp.
 */
package com.zenretec.magicaldance

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Built anew on each recomposition of the caller and invoked at once; allowed is the canPreview
 * result from that recomposition and is not read again later.
 */
internal class StudioActions(
    private val allowed: Boolean,
    private val scope: CoroutineScope,
    private val avatar: Avatar,
    private val costume: Costume,
    private val track: DemoTrack,
    private val previewCreated: MutableLongState,
    private val preview: MutableState<Boolean>,
    private val step: MutableIntState,
    private val customAudio: MutableState<Boolean>,
    private val localUri: MutableState<String?>,
    private val acceptedRights: MutableState<Boolean>,
    private val renderLoading: MutableState<Boolean>,
    private val info: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .background(color = Night)
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Steps 0 to 2 show Back/Next. Every step from 3 up shows the create actions instead,
            // so Next on step 2 leads here.
            if (step.intValue < 3) {
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Back is hidden on step 0, so the decrement never takes the step below zero.
                    if (step.intValue > 0) {
                        OutlinedButton(
                            onClick = remember(step) { { step.intValue = step.intValue - 1 } },
                            modifier = Modifier.height(height = 54.dp),
                            border = BorderStroke(1.dp, color = Line)
                        ) {
                            Text("\u2039  Back")
                        }
                    }
                    // On the audio step a custom track needs a chosen file and accepted rights
                    val canContinue = Studio.canContinue(step.intValue, customAudio.value, localUri.value != null, acceptedRights.value)
                    // Takes the remaining width; no upper bound is checked here because from step
                    // 3 on this whole row is replaced.
                    Button(
                        onClick = remember(step) { { step.intValue = step.intValue + 1 } },
                        modifier = Modifier.weight(weight = 1f).height(height = 54.dp),
                        enabled = canContinue,
                        shape = RoundedCornerShape(17.dp)
                    ) {
                        Text("Next")
                    }
                }
            } else {
                Button(
                    onClick = remember(scope, avatar, costume, track) {
                        {
                            // Set before launching so the button disables at once, and a second
                            // tap cannot start another render while this one is pending.
                            renderLoading.value = true
                            scope.launch {
                                renderDance(avatar, costume, track, info, renderLoading)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(height = 54.dp),
                    enabled = allowed && !renderLoading.value,
                    shape = RoundedCornerShape(17.dp)
                ) {
                    Text(if (renderLoading.value) "Creating your dance\u2026" else "Create magical dance")
                }
                TextButton(
                    onClick = remember(previewCreated, preview) {
                        {
                            // A monotonic clock that wall-clock changes do not affect. It is
                            // stamped before the flag, so anything reacting to preview already
                            // sees the time.
                            previewCreated.longValue = SystemClock.elapsedRealtime()
                            preview.value = true
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(height = 44.dp),
                    enabled = allowed
                ) {
                    Text(
                        text = "Review practice clip first",
                        color = Color(0xFFA9EEFF).copy(alpha = if (allowed) 1f else 0.4f),
                        fontWeight = FontWeight(900)
                    )
                }
            }
        }
    }
}
