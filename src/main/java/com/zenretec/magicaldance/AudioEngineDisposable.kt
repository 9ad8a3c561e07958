/*
 * Cleanup for a Compose disposable effect: on disposal it detaches the lifecycle observer first,
 * then closes the audio engine.
 */
package com.zenretec.magicaldance

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class AudioEngineDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val engine: AudioEngine
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        engine.close()
    }
}
