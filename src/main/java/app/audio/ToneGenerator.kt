/*
 * Synthesizes sound for an AudioTrack in streaming mode: callers set voice, noise, swing and
 * routing values from any thread, and a writer thread started by play turns them into blocks of
 * PCM and hands each block to the track. play builds the track only when none exists, so one track
 * is reused across stop and play, and only release drops it; the sample rate and any preferred
 * output chosen earlier are applied when it is built. stop clears the playing flag and waits up to
 * a second for the writer before stopping the track. Phases, the swing phase and the noise filters
 * are written only by the writer thread, while the voice, noise and swing settings are @Volatile.
 * setContext has to come before setOutputDevice for routing to find any device.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

/**
 * Two tone voices and an optional noise, mixed into one 16-bit stereo stream. The stream is computed
 * block by block on its own thread from the current settings, so a change made while playing is
 * heard from the next block on.
 */
@Suppress("MaxLineLength")
internal class ToneGenerator {

    enum class Waveform { SINE, SQUARE, SAWTOOTH, TRIANGLE, TOOTH, CLICK }

    enum class NoiseType { OFF, WHITE, PINK, BROWN, VIOLET, BLUE, GREY }

    /** One tone voice. Its phase is touched only by the writing thread. */
    private class Voice(@Volatile var volume: Double) {
        @Volatile var waveform  = Waveform.SINE
        @Volatile var frequency = 440.0
        @Volatile var balance   = 0.0
        var phase               = 0.0
    }

    private val voice           = Voice(1.0)
    // The second voice is silent until its volume is set.
    private val voice2          = Voice(0.0)
    /**
     * Both voices are always summed in this order; a voice at volume 0 adds nothing.
     */
    private val voices          = arrayOf(voice, voice2)
    /**
     * Used only by setOutputDevice; while it is null, the device lookup gives null and routing
     * stays with the system.
     */
    private var context: Context? = null
    /**
     * Applied to a track only when createTrack builds it, at the first play or the first one after
     * release.
     */
    private var sampleRate      = 48000

    /**
     * Set from the caller's thread and read by the writer. fillBlock reads noise once per block,
     * but the swing values once per frame.
     */
    @Volatile private var noise          = NoiseType.OFF
    @Volatile private var swing          = false
    @Volatile private var swingSpeed     = 0.0
    @Volatile private var swingAmplitude = 0.0
    /**
     * Keeps a second play from starting a second writer, and is the writer loop's stop signal.
     */
    @Volatile private var playing        = false
    private var swingPhase      = 0.0
    private var audioTrack: AudioTrack? = null
    private var playThread: Thread? = null
    private var outputDevice: AudioDeviceInfo? = null

    // Noise state: white is the source, the others are filtered from it.
    private val random          = Random()
    /**
     * The filter memory persists across blocks and across stop and play, so the noise runs on
     * without a restart.
     */
    private var pink0           = 0.0
    private var pink1           = 0.0
    private var pink2           = 0.0
    private var brown           = 0.0
    private var lastWhite       = 0.0
    private var lastPink        = 0.0

    fun setContext(context: Context) {
        this.context = context
    }

    fun setSampleRate(rate: Int) {
        sampleRate = rate
    }

    fun setWaveform(waveform: Waveform) { voice.waveform = waveform }

    fun setWaveform2(waveform: Waveform) { voice2.waveform = waveform }

    fun setTone(frequency: Double) { voice.frequency = frequency }

    fun setTone2(frequency: Double) { voice2.frequency = frequency }

    fun setVolume(volume: Double) { voice.volume = volume.coerceIn(0.0, 1.0) }

    fun setVolume2(volume: Double) { voice2.volume = volume.coerceIn(0.0, 1.0) }

    fun setBalance(balance: Double) { voice.balance = balance.coerceIn(-1.0, 1.0) }

    fun setBalance2(balance: Double) { voice2.balance = balance.coerceIn(-1.0, 1.0) }

    fun setNoise(type: NoiseType) { noise = type }

    fun setSwing(on: Boolean) { swing = on }

    fun setSwingSpeed(speed: Double) { swingSpeed = speed }

    fun setSwingAmplitude(amplitude: Double) { swingAmplitude = amplitude }

    /**
     * Routes the sound to the first output of that kind. An unknown type, "none", or a kind that no
     * output has leaves the routing to the system.
     */
    fun setOutputDevice(type: String) {
        // The lookup is by lowercase key, so "Speaker" and "speaker" both match.
        val wanted = OUTPUT_TYPES[type.lowercase()]
        val manager = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // A kind with no entry in OUTPUT_TYPES, or a missing AudioManager, gives null, which
        // clears any earlier preference.
        outputDevice = if (wanted == null) null else manager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.firstOrNull { it.type in wanted }
        // A playing track changes route at once; a track built later picks the device up in
        // createTrack.
        audioTrack?.setPreferredDevice(outputDevice)
    }

    fun play() {
        if (playing) {
            return
        }
        // After stop the same track is played again; a new one is built only on the first play or
        // after release.
        val track = audioTrack ?: createTrack().also { audioTrack = it }
        track.play()
        // Set before the thread starts, because writeLoop tests the flag first and would otherwise
        // exit at once.
        playing = true
        playThread = Thread { writeLoop(track) }.apply { start() }
    }

    fun stop() {
        // The writer finishes the block it is writing, sees false at the loop test and returns.
        playing = false
        try {
            // A blocking write returns once the track has taken the block, so the wait is usually
            // about one block; an interrupt just ends the wait.
            playThread?.join(1000)
        }
        catch (_: InterruptedException) {
        }
        playThread = null
        try {
            // AudioTrack.stop throws IllegalStateException on a track that is not initialized; it
            // is ignored so that stop always completes.
            audioTrack?.stop()
        }
        catch (_: IllegalStateException) {
        }
    }

    fun release() {
        // Stopping first ends the writer before the track it writes to is released.
        stop()
        audioTrack?.release()
        // With no track left, the next play builds a fresh one with the current sample rate and
        // output device.
        audioTrack = null
    }

    private fun createTrack(): AudioTrack {
        // The buffer is at least one block: 1024 frames of 4 bytes, 4096 bytes.
        val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
            .setBufferSizeInBytes(max(minBufferSize, BLOCK_FRAMES * BYTES_PER_FRAME))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply { setPreferredDevice(outputDevice) }
    }

    private fun writeLoop(track: AudioTrack) {
        // One buffer is refilled and written for every block.
        val block = ByteArray(BLOCK_FRAMES * BYTES_PER_FRAME)
        while (playing) {
            // The blocking write paces the loop to playback, so the loop computes each block only
            // as fast as the track takes it.
            fillBlock(block)
            // A negative count is an error code: the track can take no more.
            if (track.write(block, 0, block.size) < 0) {
                break
            }
        }
    }

    private fun fillBlock(block: ByteArray) {
        // The noise type is copied once, so every frame of a block uses the same type even if
        // setNoise runs meanwhile.
        val noiseType = noise
        for (frame in 0 until BLOCK_FRAMES) {
            // Swing moves both voices by the same offset, swingSpeed sweeps a second, swingAmplitude
            // Hz either side.
            val offset = if (swing) swingAmplitude * sin(2.0 * PI * swingPhase) else 0.0
            // Example at 48000 Hz with swingSpeed 2: the phase steps 2/48000 per frame and wraps
            // after 24000 frames, half a second. With swingAmplitude 30 around 165 Hz, the tone
            // sweeps from 135 to 195 Hz.
            swingPhase = (swingPhase + swingSpeed / sampleRate) % 1.0
            var left = 0.0
            var right = 0.0
            // The sum of both voices and the noise can pass ±1; putSample clips it.
            for (v in voices) {
                val sample = nextSample(v, offset) * v.volume
                // Balance -1 is left only, 0 both sides at full level, 1 right only.
                left += sample * (if (v.balance > 0) 1.0 - v.balance else 1.0)
                // Example: balance 0.5 gives left ×0.5 and right ×1; balance -0.25 gives left ×1
                // and right ×0.75.
                right += sample * (if (v.balance < 0) 1.0 + v.balance else 1.0)
            }
            if (noiseType != NoiseType.OFF) {
                // Both channels get the same noise value, scaled to half of full scale.
                val n = nextNoise(noiseType) * NOISE_LEVEL
                left += n
                right += n
            }
            // Each 4-byte frame holds the left sample in bytes 0–1 and the right sample in bytes
            // 2–3.
            putSample(block, frame * BYTES_PER_FRAME, left)
            putSample(block, frame * BYTES_PER_FRAME + 2, right)
        }
    }

    /**
     * The voice's value at its phase, then the phase moves on by the (swung) frequency. TOOTH is
     * the falling ramp beside SAWTOOTH's rising one; CLICK is a short pulse, the first tenth of each
     * period.
     */
    private fun nextSample(v: Voice, offset: Double): Double {
        val p = v.phase
        // Example at phase 0.25: SINE 1, SQUARE 1, SAWTOOTH -0.5, TRIANGLE 0, TOOTH 0.5, CLICK 0.
        val value = when (v.waveform) {
            Waveform.SINE     -> sin(2.0 * PI * p)
            Waveform.SQUARE   -> if (p < 0.5) 1.0 else -1.0
            Waveform.SAWTOOTH -> 2.0 * p - 1.0
            Waveform.TRIANGLE -> 1.0 - 4.0 * abs(p - 0.5)
            Waveform.TOOTH    -> 1.0 - 2.0 * p
            Waveform.CLICK    -> if (p < 0.1) 1.0 else 0.0
        }
        // The phase stays in [0, 1). A swing that would take the frequency below 0 is clamped, so
        // the phase holds still. Example: 440 Hz at 48000 Hz steps about 0.00917 per frame,
        // roughly 109 frames per period.
        v.phase = (p + max(0.0, v.frequency + offset) / sampleRate) % 1.0
        return value
    }

    /**
     * White noise from the random source; pink through a three-pole filter of it; brown as its leaky
     * sum; violet and blue as the differences of white and pink. GREY, which no filter here shapes
     * exactly, is brown plus violet: strong lows and highs, weaker middle.
     */
    private fun nextNoise(type: NoiseType): Double {
        // White noise is uniform in [-1, 1).
        val white = random.nextDouble() * 2.0 - 1.0
        pink0 = 0.99765 * pink0 + white * 0.0990460
        pink1 = 0.96300 * pink1 + white * 0.2965164
        pink2 = 0.57000 * pink2 + white * 1.0526913
        val pink = (pink0 + pink1 + pink2 + white * 0.1848) * 0.25
        // Dividing by 1.02 makes the sum leak. With white held at 1, brown settles at 1, since (1
        // + 0.02) / 1.02 = 1. Its magnitude stays at most 1, and the ×3.5 below may clip.
        brown = (brown + 0.02 * white) / 1.02
        // Half the step between successive whites keeps violet inside (-1, 1).
        val violet = (white - lastWhite) / 2.0
        val value = when (type) {
            NoiseType.WHITE  -> white
            NoiseType.PINK   -> pink
            NoiseType.BROWN  -> brown * 3.5
            NoiseType.VIOLET -> violet
            // This uses the pink of the previous call. Every filter and last value is updated on
            // every call, whatever the type, so switching type carries on without a jump.
            NoiseType.BLUE   -> pink - lastPink
            NoiseType.GREY   -> (brown * 3.5 + violet) / 2.0
            NoiseType.OFF    -> 0.0
        }
        // These are updated only after value is computed, so the differences above use the
        // previous sample.
        lastWhite = white
        lastPink = pink
        return value
    }

    /** Little-endian 16-bit PCM, clipped to full scale. */
    private fun putSample(block: ByteArray, at: Int, value: Double) {
        // Example: 0.5 gives 16383, 1.2 clips to 32767, and -1 gives -32767.
        val pcm = (value.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt()
        // The low byte is written first. shr keeps the sign, so -32767 (0x8001) is written as
        // 0x01, 0x80.
        block[at] = pcm.toByte()
        block[at + 1] = (pcm shr 8).toByte()
    }

    private companion object {
        /**
         * At 48000 Hz, one block is about 21 ms of sound.
         */
        const val BLOCK_FRAMES    = 1024
        /**
         * Two channels of two bytes each.
         */
        const val BYTES_PER_FRAME = 4
        const val NOISE_LEVEL     = 0.5
        /**
         * The keys are lowercase to match the lookup in setOutputDevice. For a kind with several
         * device types, the first listed output of any of those types wins.
         */
        val OUTPUT_TYPES          = mapOf(
            "speaker"   to setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
            "earpiece"  to setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE),
            "wired"     to setOf(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET),
            "bluetooth" to setOf(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO),
        )
    }
}
