/*
 * Records mono 16-bit PCM at 44100 Hz on a worker thread and turns each 4096-sample buffer into a
 * sound level and a log-magnitude spectrum. start opens an AudioRecord, trying the unprocessed
 * source first and then the plain microphone, prefers the built-in mic and launches processAudio.
 * stopRecording clears the recording flag, waits for the worker and then stops and releases the
 * recorder. Each frame's results are posted to the main looper and passed to the callbacks from
 * setCallbacks, gated by the active flag that release clears. setBands and the response time given
 * to start shape what the worker emits.
 */
package app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

@Suppress("MaxLineLength", "UnderscoresInNumericLiterals")
internal class NoiseRecorder(private val context: Context) {
    private var audioRecord: AudioRecord? = null

    /**
     * Written on the caller's thread and read in the worker's loop condition.
     */
    @Volatile
    private var recording          = false
    private var responseTimeMs     = 0
    private var frequencyBands: FloatArray? = null
    private var decibelCallback: ((Double) -> Unit)? = null
    private var spectrumCallback: ((FloatArray) -> Unit)? = null
    @Volatile
    private var recordingThread: Thread? = null

    /**
     * Only release sets this, and nothing sets it back, so a released recorder never delivers
     * readings again even if started once more.
     */
    @Volatile
    private var active             = true
    private val sampleRate         = 44100
    private val bufferSize         = 4096
    /**
     * One frame is one FFT, so the bin spacing is 44100 / 4096, about 10.77 Hz.
     */
    private val fftSize            = bufferSize
    private val mainHandler        = Handler(Looper.getMainLooper())

    fun release() {
        active = false
        stopRecording()
        decibelCallback = null
        spectrumCallback = null
    }

    fun setCallbacks(decibelCallback: (Double) -> Unit, spectrumCallback: (FloatArray) -> Unit) {
        this.decibelCallback = decibelCallback
        this.spectrumCallback = spectrumCallback
    }

    fun setBands(bands: FloatArray?) {
        frequencyBands = bands
    }

    @Suppress("MissingPermission")
    fun start(responseTime: Int?): Boolean {
        // A repeated start keeps the running worker and its original response time.
        if (recording) {
            return true
        }
        responseTimeMs = responseTime ?: 0
        val minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            return false
        }
        // bufferSize * 2 is 8192 bytes, which holds one full frame of 4096 16-bit samples, unless
        // the platform minimum is larger.
        val preferredBuffer = max(minBufferSize, bufferSize * 2)
        try {
            audioRecord = AudioRecord(MediaRecorder.AudioSource.UNPROCESSED, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, preferredBuffer)
            // The unprocessed source can fail to initialise on some devices, so the plain
            // microphone source is tried with the same format.
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord?.release()
                audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, preferredBuffer)
            }
            if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
                audioRecord?.release()
                audioRecord = null
                return false
            }
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (audioManager != null) {
                var builtInMic: AudioDeviceInfo? = null
                val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                for (device in devices) {
                    if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                        builtInMic = device
                        break
                    }
                }
                // Set before startRecording. If no built-in mic is listed, routing stays with the
                // system default.
                if (builtInMic != null) {
                    audioRecord?.setPreferredDevice(builtInMic)
                }
            }
            audioRecord?.startRecording()
            // Both the flag and recordingThread must be set before thread.start(), or the loop's
            // identity check in processAudio would end the new worker at once.
            recording = true
            val thread = Thread { processAudio() }
            recordingThread = thread
            thread.start()
            return true
        }
        catch (e: Exception) {
            // On this path recording stays false, so a later start tries again from scratch.
            e.printStackTrace()
            audioRecord?.release()
            audioRecord = null
            return false
        }
    }

    fun stopRecording() {
        recording = false
        try {
            // Waits at most one second for the worker to leave its loop, then goes on to stop and
            // release the recorder.
            recordingThread?.join(1000)
        }
        catch (_: Exception) {
        }
        recordingThread = null
        try {
            audioRecord?.stop()
            audioRecord?.release()
        }
        catch (_: Exception) {
        }
        audioRecord = null
    }

    private fun dispatchDecibel(db: Double) {
        if (active) decibelCallback?.invoke(db)
    }

    private fun dispatchSpectrum(bins: FloatArray) {
        if (active) spectrumCallback?.invoke(bins)
    }

    private fun processAudio() {
        val buffer          = ShortArray(fftSize)
        val fftReal         = FloatArray(fftSize)
        val fftImag         = FloatArray(fftSize)
        val hanningWindow   = FloatArray(fftSize)
        for (i in 0 until fftSize) {
            // Hann window, 0 at both ends and close to 1 in the middle, built once per worker
            // thread.
            hanningWindow[i] = (0.5 * (1.0 - cos(2.0 * PI * i / (fftSize - 1)))).toFloat()
        }

        // A worker left over from an earlier start stops once another thread has taken its place.
        while (recording && recordingThread === Thread.currentThread()) {
            val read = audioRecord?.read(buffer, 0, fftSize) ?: 0

            // A negative count is an AudioRecord error code, so the worker backs off 50 ms and
            // retries.
            if (read < 0) {
                Thread.sleep(50)
                continue
            }
            // A short read is discarded rather than padded, so every processed frame holds exactly
            // 4096 samples.
            if (read < fftSize) {
                Thread.sleep(10)
                continue
            }
            var sum = 0.0
            for (sampleIndex in 0 until read) {
                // The level uses the raw samples, while the FFT input is windowed.
                val sample       = buffer[sampleIndex] / 32768.0
                sum += sample * sample
                fftReal[sampleIndex] = (sample * hanningWindow[sampleIndex]).toFloat()
                fftImag[sampleIndex] = 0.0f
            }
            val rms = sqrt(sum / read)
            // Full-scale PCM is taken as 94 dB, then the result is clamped to 0–140. A full-scale
            // sine has an rms of about 0.707, which gives about 91 dB, and silence gives log10(0)
            // = -infinity, which clamps to 0.
            val db = max(0.0, min(140.0, 20.0 * log10(rms) + 94.0))
            if (active) {
                mainHandler.post { dispatchDecibel(db) }
            }
            FastFourierTransform.fft(fftReal, fftImag)
            val spectrumSize = fftSize / 2
            val magnitudes = FloatArray(spectrumSize)
            for (i in 0 until spectrumSize) {
                val magnitude = sqrt((fftReal[i] * fftReal[i] + fftImag[i] * fftImag[i]).toDouble()).toFloat()
                // The 1e-9 floor keeps the log finite, so an empty bin reads -180 dB.
                magnitudes[i] = (20.0 * log10(magnitude + 1e-9)).toFloat()
            }
            val freqResolution = sampleRate.toFloat() / fftSize

            // Read once per frame so that a concurrent setBands cannot change the array partway
            // through the loop.
            val bands = frequencyBands
            val result = if (bands != null) {
                val output = FloatArray(bands.size)
                for (i in bands.indices) {
                    // Each band picks its nearest bin: 1000 Hz / 10.77 ≈ 92.9 rounds to bin 93.
                    // Negative bands, or bands above about 22044 Hz (bin 2048 or higher), read
                    // -120.
                    val bin = (bands[i] / freqResolution).roundToInt()
                    output[i] = if (bin >= 0 && bin < spectrumSize) {
                        magnitudes[bin]
                    }
                    else {
                        -120.0f
                    }
                }
                output
            }
            else {
                // The default layout skips the DC bin 0, keeps every bin below 1000 Hz (bins 1–92)
                // and keeps only the even bins from 94 to 2046 above that, which gives 1069
                // values.
                val builder = mutableListOf<Float>()
                for (i in 1 until spectrumSize) {
                    val frequency = i * freqResolution
                    if (frequency < 1000.0f) {
                        builder.add(magnitudes[i])
                    }
                    else {
                        if (i % 2 == 0) {
                            builder.add(magnitudes[i])
                        }
                    }
                }
                builder.toFloatArray()
            }
            if (active) {
                mainHandler.post { dispatchSpectrum(result) }
            }
            // one 4096-sample buffer at 44.1 kHz lasts about 92 ms
            val responseTime = responseTimeMs
            // A response time of 250 ms adds a 158 ms sleep after each frame. At 92 ms or less the
            // loop is paced by read alone.
            if (responseTime > 92) {
                Thread.sleep((responseTime - 92).toLong())
            }
        }
    }
}
