/*
 * Cleanup for a Compose disposable effect that detaches the lifecycle observer and stops playback
 * of the VideoView held in state.
 */
package com.zenretec.magicaldance

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class VideoViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val video: MutableState<VideoView?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Does nothing to playback when the state holds no VideoView yet.
        video.value?.stopPlayback()
    }
}
