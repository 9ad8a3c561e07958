/*
 * Prepares the engine from the given file URI, or from the demo track when the URI is null.
 */
package com.zenretec.magicaldance

import android.net.Uri

internal suspend fun prepareRehearsalAudio(uri: String?, engine: AudioEngine, track: DemoTrack) {
    if (uri != null) engine.prepareFile(Uri.parse(uri)) else engine.prepareDemo(track)
}
