/*
 * The sixteen upper-case hexadecimal digits, indexed by nibble value, used by HexUtils.
 */
package codec

object HexChars {
    @JvmField
    val DIGITS: CharArray = "0123456789ABCDEF".toCharArray()
}
