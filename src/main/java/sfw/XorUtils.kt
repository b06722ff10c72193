/*
 * XORs two byte arrays position by position; the result is as long as the shorter one, so lengths
 * 4 and 3 give 3 bytes.
 */
package sfw

object XorUtils {

    fun xor(a: ByteArray, b: ByteArray): ByteArray {
        val size = minOf(a.size, b.size)
        val out = ByteArray(size)
        for (i in 0 until size) {
            out[i] = (a[i].toInt() xor b[i].toInt()).toByte()
        }
        return out
    }
}
