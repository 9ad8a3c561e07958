/*
 * Plays one audio source at a time: a demo tune synthesized into 16-bit mono PCM for a static
 * AudioTrack, or a file loaded asynchronously into a MediaPlayer. Each prepare releases the
 * previous source, and a generation counter bumped by every prepare and by close lets a slow file
 * load notice it was superseded. play takes audio focus before starting, and pause gives it back.
 * After close, both prepare methods fail.
 */
package com.zenretec.magicaldance

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class AudioEngine(private val context: Context, private val onFocusLost: () -> Unit) {
    private val manager = context.getSystemService(AudioManager::class.java)
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    /**
     * Non-positive focus changes are the loss variants (permanent, transient, duck) and call
     * onFocusLost; gains are ignored.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener { if (it <= 0) onFocusLost() }
        .build()
    /**
     * prepareFile compares this against the value it captured; any mismatch means its player is
     * discarded.
     */
    private var generation = 0
    private var audioTrack: AudioTrack? = null
    private var mediaPlayer: MediaPlayer? = null
    private var acquiredFocus = false
    private var disposed = false

    @Synchronized fun prepareDemo(track: DemoTrack) {
        check(!disposed)
        generation++; releaseAudio()
        val data = synthesize(track)
        val trackAudio = AudioTrack.Builder().setAudioAttributes(attributes)
            .setAudioFormat(AudioFormat.Builder().setSampleRate(22050)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(data.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC).build()
        trackAudio.write(data, 0, data.size, AudioTrack.WRITE_BLOCKING); audioTrack = trackAudio
    }

    suspend fun prepareFile(uri: Uri) {
        // The ticket lets a newer prepare or close invalidate this one while it is still loading.
        val ticket = synchronized(this) { check(!disposed); releaseAudio(); generation++; generation }
        val candidate = MediaPlayer()
        try {
            candidate.setAudioAttributes(attributes); candidate.setDataSource(context, uri)
            withTimeout(15_000) { suspendCancellableCoroutine<Unit> { continuation ->
                candidate.setOnPreparedListener { if (continuation.isActive) continuation.resume(Unit) }
                candidate.setOnErrorListener { _, _, _ -> if (continuation.isActive) continuation.resumeWithException(IllegalStateException("Unsupported audio file")); true }
                // Cancellation, including the 15-second timeout, releases the half-prepared
                // player.
                continuation.invokeOnCancellation { runCatching { candidate.release() } }; candidate.prepareAsync()
            } }
            // The lock was released while waiting, so a newer prepare or close may have run; if
            // so, the catch releases the candidate.
            synchronized(this) { if (disposed || generation != ticket) error("Audio preparation was cancelled"); mediaPlayer = candidate }
        } catch (exception: Exception) { runCatching { candidate.release() }; throw exception }
    }

    @Synchronized fun play(): Boolean {
        if (audioTrack == null && mediaPlayer == null) return false
        if (!acquiredFocus) {
            // Focus is requested once and kept until pause; if it is denied, nothing starts.
            acquiredFocus = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            if (!acquiredFocus) return false
        }
        audioTrack?.play(); mediaPlayer?.start(); return true
    }
    @Synchronized fun pause() { runCatching { audioTrack?.pause() }; runCatching { mediaPlayer?.pause() }; if (acquiredFocus) manager.abandonAudioFocusRequest(focus); acquiredFocus = false }
    /**
     * reloadStaticData rewinds the static track; playback stays paused.
     */
    @Synchronized fun rewind() { pause(); audioTrack?.reloadStaticData(); mediaPlayer?.seekTo(0) }
    /**
     * Bumping generation makes any file still loading discard its player.
     */
    @Synchronized fun close() { disposed = true; generation++; pause(); releaseAudio() }
    private fun releaseAudio() { runCatching { audioTrack?.stop() }; audioTrack?.release(); audioTrack = null; mediaPlayer?.release(); mediaPlayer = null }

    companion object {
        fun synthesize(track: DemoTrack): ShortArray {
            val rate = 22050; val data = ShortArray(rate * Studio.DURATION_SECONDS)
            val steps = intArrayOf(0, 7, 12, 4, 9, 7, 4, 2, 0, 4, 7, 9, 12, 7, 4, 2)
            var state = 19831L
            data.indices.forEach { index ->
                val time = index / rate.toDouble()
                val beats = time * track.bpm / 60.0
                // Each melody note lasts two beats: at 120 bpm, time 1.3 s gives beats 2.6, note
                // 1, steps[1] = 7 semitones, so pitch is root times about 1.498.
                val beat = floor(beats / 2).toInt()
                val pitch = track.root * 2.0.pow(steps[beat % steps.size] / 12.0)
                // Seconds since the current note began, since a note spans 120 / bpm seconds.
                val local = time - beat * 120.0 / track.bpm
                val attack = (1 - exp(-12 * local)) * exp(-1.3 * local)
                val lead = (sin(2 * PI * pitch * time) + 0.17 * sin(4 * PI * pitch * time)) * attack * 0.18
                // Drone at half the root frequency.
                val pad = sin(PI * track.root * time) * 0.065
                // Seconds elapsed since the most recent beat.
                val beatTime = (beats % 1) * 60 / track.bpm
                val sparkle = exp(-beatTime * 18) *
                    sin((67 * beatTime + 23 * (1 - exp(-beatTime * 25)) / 25) * 2 * PI) * 0.22
                // Linear congruential generator for the noise component
                state = (state * 0x41C64E6DL + 12345L) and 0x7FFF_FFFFL
                // Scales the 31-bit state into about -1..1, with an envelope restarting every half
                // beat.
                val snap = (state / Int.MAX_VALUE.toDouble() * 2 - 1) *
                    exp(-75 * ((beats * 2 % 1) * 30 / track.bpm)) * 0.045
                // Ramps in over the first 0.5 s and out over the last 0.8 s, clamped to at least
                // zero.
                val fade = minOf(1.0, time / 0.5, (Studio.DURATION_SECONDS - time) / 0.8).coerceAtLeast(0.0)
                // Clamping before toShort stops loud sums wrapping to the opposite sign.
                data[index] = (26000 * ((lead + pad + sparkle + snap) * fade)).toInt()
                    .coerceIn(-32767, 32767).toShort()
            }
            return data
        }
    }
}
