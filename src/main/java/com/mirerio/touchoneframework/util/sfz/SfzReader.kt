/*
 * Declares how SFZ and SDZ files are read. getInfoFrom parses the metadata and must run first,
 * because extractSfw needs that metadata's offset to copy the payload into the output stream.
 */
package com.mirerio.touchoneframework.util.sfz

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * 从[SDZ](8DEVSDZX)或[SFZ](8DEVSFZX)中读取Sfz信息或内容
 *
 */

interface SfzReader {
    companion object SfzReaderCompanion {
        /**
         * These eight-character markers identify the two container formats.
         */
        const val SDZ_HEADER = "8DEVSDZX"
        const val SFZ_HEADER = "8DEVSFZX"
    }

    fun getInfoFrom(file: File): SfzInfo
    @Throws(IOException::class)
    fun getInfoFrom(input: InputStream): SfzInfo
    /**
     * 从[sfzStream]中读取出内容，并逐步写入[sfwStream]
     *
     * @param info 由[getInfoFrom]得到, 获得offset
     * @param sfzStream Sfz文件存在的地方可以打开
     * @param sfwStream Sfw将被写到的地方，
     */
    @Throws(IOException::class)
    fun extractSfw(info: SfzInfo, sfzStream: InputStream, sfwStream: OutputStream)
}
