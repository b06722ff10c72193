/*
 * Log message object that builds its text from the destination file only when it is invoked.
 */
package sfw

import java.io.File

class OutputFileMessage(private val dstFile: File) : () -> String {

    override fun invoke(): String = "output file: $dstFile"
}
