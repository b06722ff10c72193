/*
 * Turns a byte array into text, two characters from HexChars.DIGITS per byte, using a table built
 * once so that each byte is a single lookup.
 */
package codec

object HexUtils {

    private val HEX_DIGITS = HexChars.DIGITS

    /**
     * Entry i holds the digit for its high four bits followed by the digit for its low four bits;
     * for i = 0xAB that is DIGITS[10] then DIGITS[11].
     */
    private val BYTE_HEX_TABLE = Array<String>(256) { i ->
        charArrayOf(HEX_DIGITS[(i ushr 4) and 0x0F], HEX_DIGITS[i and 0x0F]).joinToString("")
    }

    fun toHex(byteArray: ByteArray): String = buildString {
        // Masking with 0xFF turns a signed byte such as -1 into index 255; an empty array yields
        // an empty string.
        byteArray.forEach { byte ->
            append(BYTE_HEX_TABLE[byte.toInt() and 0xFF])
        }
    }
}
