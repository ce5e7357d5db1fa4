/*
 * Computes an in-place radix-2 Fourier transform of a complex signal stored as parallel real and
 * imaginary arrays. fft first puts the elements in bit-reversed index order, then merges
 * butterflies in stages of length 2, 4, and so on up to n.
 */
package app.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object FastFourierTransform {

    fun fft(real: FloatArray, imag: FloatArray) {
        val n = real.size
        // A power of two has one set bit, so n and n-1 share none (8 and 7 gives 0). imag is
        // indexed with real's size, so it must be at least as long.
        require(n and (n - 1) == 0) { "Size must be power of 2" }

        var j = 0

        // Bit-reversal permutation
        for (i in 0 until n - 1) {
            if (i < j) {
                val tempR = real[i]
                real[i] = real[j]
                real[j] = tempR

                val tempI = imag[i]
                imag[i] = imag[j]
                imag[j] = tempI
            }

            // Adds one to j in mirrored binary by clearing high ones and then setting the next
            // zero; for n=8, j runs 0,4,2,6,1,5,3,7.
            var k = n / 2
            while (k <= j) {
                j -= k
                k /= 2
            }
            j += k
        }

        // Conquer
        var l = 2
        while (l <= n) {
            val m = l / 2
            // omega starts at 1 and is rotated by this angle after each k.
            val angle = -2 * PI / l
            val cosA = cos(angle).toFloat()
            val sinA = sin(angle).toFloat()
            var omegaR = 1f
            var omegaI = 0f

            for (k in 0 until m) {
                for (i in k until n step l) {
                    val j = i + m
                    val oddR = omegaR * real[j] - omegaI * imag[j]
                    val oddI = omegaR * imag[j] + omegaI * real[j]

                    real[j] = real[i] - oddR
                    imag[j] = imag[i] - oddI

                    real[i] += oddR
                    imag[i] += oddI
                }
                // Update omega
                val newOmegaR = omegaR * cosA - omegaI * sinA
                omegaI = omegaR * sinA + omegaI * cosA
                omegaR = newOmegaR
            }
            l *= 2
        }
    }
}
