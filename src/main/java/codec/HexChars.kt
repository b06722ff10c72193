/*
 * The sixteen upper-case hexadecimal digits, indexed by nibble value, shared by HexUtils and the
 * MCU firmware reader.
 */
package codec

object HexChars {
    @JvmField
    val DIGITS: CharArray = "0123456789ABCDEF".toCharArray()
}
