package com.ralnelin.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Plays the low "bass melody" of the buzzer alert method. The melody is generated in code and
 * loops until stop is called.
 */
object AudioAlertController {
    private const val SAMPLE_RATE = 22_050
    private const val NOTE_MS = 300
    private const val GAP_MS = 60
    // A1, C2, E2, C2: a low arpeggio that repeats.
    private val melodyHz = doubleArrayOf(55.0, 65.41, 82.41, 65.41)

    private var track: AudioTrack? = null

    /** Starts the melody from its beginning; a melody already playing is replaced. */
    fun startBass(context: Context) {
        stop(context)
        val samples = bassMelody()
        runCatching {
            val newTrack = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.size * 2)
                .build()
            track = newTrack
            newTrack.write(samples, 0, samples.size)
            // A loop count of -1 repeats the whole buffer until the track is stopped.
            newTrack.setLoopPoints(0, samples.size, -1)
            newTrack.play()
        }
    }

    fun stop(context: Context) {
        val current = track ?: return
        track = null
        runCatching { current.stop() }
        current.release()
    }

    private fun bassMelody(): ShortArray {
        val noteSamples = SAMPLE_RATE * NOTE_MS / 1000
        val gapSamples = SAMPLE_RATE * GAP_MS / 1000
        val out = ShortArray(melodyHz.size * (noteSamples + gapSamples))
        melodyHz.forEachIndexed { note, hz ->
            val start = note * (noteSamples + gapSamples)
            for (i in 0 until noteSamples) {
                val t = i.toDouble() / SAMPLE_RATE
                // The fundamental with its second and third harmonics, so small speakers still
                // carry the low notes; a short fade at both ends avoids clicks.
                val wave = sin(2 * PI * hz * t) + 0.5 * sin(4 * PI * hz * t) + 0.25 * sin(6 * PI * hz * t)
                val fade = min(1.0, min(i, noteSamples - i) / (SAMPLE_RATE * 0.01))
                out[start + i] = (wave / 1.75 * fade * 0.8 * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return out
    }
}
