/*
 * Reads SFZ/SDZ containers, which hold an 8-byte type header, a 4-byte JSON length, the JSON
 * metadata, and then the SFW payload. getInfoFrom parses the header into an SfzInfo that records
 * where the payload starts. extractSfw then uses that offset to copy the payload out.
 */
package sfw

import com.mirerio.touchoneframework.util.sfz.SfzInfo
import com.mirerio.touchoneframework.util.sfz.SfzReader
import com.google.gson.Gson
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import logging.LogFacade

class SfzReaderImpl : SfzReader {

    companion object {
        private val UTF8 = Charsets.UTF_8
    }

    override fun extractSfw(info: SfzInfo, sfzStream: InputStream, sfwStream: OutputStream) {

        // For invalid info nothing is read and neither stream is closed.
        if (info.isNotValid) {
            return
        }

        // Moves past the header and JSON so only the payload is copied.
        sfzStream.skip(info.sfwOffset.toLong())
        try {
            sfzStream.copyTo(sfwStream)
        } finally {
            // Both streams are closed here, so the caller must not reuse them.
            sfzStream.close()
            sfwStream.close()
        }
    }

    override fun getInfoFrom(source: InputStream): SfzInfo {
        val sfzInfo = SfzInfo()
        source.use { stream ->

            val typeBuffer = ByteArray(8)
            stream.read(typeBuffer)
            // Bytes that match neither header end the parse with the plain SfzInfo().
            val type = String(typeBuffer, UTF8)

            if (type !in listOf(SfzReader.SFZ_HEADER, SfzReader.SDZ_HEADER)) {
                LogFacade.info("SfzReader") { "Not SFZ nor SDZ" }
                return sfzInfo
            }

            // 4 bytes

            val sizeBuffer = ByteArray(4)
            stream.read(sizeBuffer)  // size of json
            // BigInteger reads the bytes as big-endian two's complement: 00 00 01 00 gives 256,
            // and a set top bit gives a negative value, which the next check rejects.
            val jsonSize = BigInteger(sizeBuffer).toInt()

            if (jsonSize <= 0) {
                LogFacade.info("SfzReader") { "Incorrect size of json structure: $jsonSize" }
                return sfzInfo
            }

            val jsonBuffer = ByteArray(jsonSize)
            stream.read(jsonBuffer)  // json
            // Newlines are removed before parsing.
            val jsonString = String(jsonBuffer, UTF8).replace("\n", "")

            try {
                val parsed = Gson().fromJson(jsonString, SfzInfo::class.java)
                // With a 256-byte JSON block the payload starts at byte 8 + 4 + 256 = 268.
                val afterJsonOffset = 8 + 4 + jsonSize

                // A non-blank shortName replaces name, and the result is marked valid.
                return parsed.copy(
                    sfwOffset = afterJsonOffset,
                    name = parsed.shortName.takeIf { it.isNotBlank() } ?: parsed.name,
                    isValid = true
                )
            } catch (t: Throwable) {
                t.printStackTrace()
                LogFacade.info("SfzReader") { "Wrong json format, $t" }
            }
        }
        // Reached when parsing fails; the stream has already been closed by use.
        return sfzInfo
    }

    override fun getInfoFrom(file: File): SfzInfo {
        file.inputStream().use { fileStream ->

            return getInfoFrom(fileStream)
        }
    }
}
