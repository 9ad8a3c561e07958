/*
 * Robolectric shadow for AudioTrack, registered through @Implements, whose only change is the
 * native 16-bit write.
 */
package com.zenretec.magicaldance

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric leaves AudioTrack's native 16-bit write unshadowed, so a static track never leaves
 * STATE_NO_STATIC_DATA and play() throws; as on a device, the write takes every sample.
 */
@Implements(AudioTrack::class)
class StaticTrackShadow : ShadowAudioTrack() {
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean) = size
}
