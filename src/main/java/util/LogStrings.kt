/*
 * Prepares text for log lines. Plain text passes through unchanged.
 */
package util

object LogStrings {
    @JvmStatic
    fun of(text: String): String = text
}
