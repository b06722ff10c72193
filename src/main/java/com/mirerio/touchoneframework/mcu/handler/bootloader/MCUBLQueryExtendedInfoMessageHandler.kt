/*
 * Checks a bootloader extended-info reply that starts with bytes 6,12 and is at least 16 bytes
 * long. It unpacks the bootloader and application versions plus three little-endian fields
 * (signature address, signature value and erase page size), then posts them on the bus as one
 * MCUBLQueryExtendedInfoResult.
 */
package com.mirerio.touchoneframework.mcu.handler.bootloader

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.bootloader.MCUBLQueryExtendedInfoResult
import com.squareup.otto.Bus

class MCUBLQueryExtendedInfoMessageHandler(
    private val eventBus: Bus? = null
) : MessageHandler {

    companion object {
        private const val infoLength = 0x10
    }

    override fun handle(data: ByteArray?): Boolean {
        if (null == data) {
            return false
        }

        // Sixteen bytes cover indices 0..15, the highest index read below. Longer packets are
        // accepted and their extra bytes ignored.
        if (data.size < infoLength || data[0] != 6.toByte() || data[1] != 12.toByte()) {
            return false
        }

        val bootloaderVersionMinor = (data[2].toInt() and 0xFF)
        val bootloaderVersionMajor = (data[3].toInt() and 0xFF)
        val applicationVersionMinor = (data[4].toInt() and 0xFF)
        val applicationVersionMajor = (data[5].toInt() and 0xFF)

        // multi-byte values are little-endian
        val signatureAddress = (
                ((data[9].toLong() and 0xFF) shl 24) +
                        ((data[8].toLong() and 0xFF) shl 16) +
                        ((data[7].toLong() and 0xFF) shl 8) +
                        (data[6].toLong() and 0xFF)
                )

        val signatureValue = ((data[11].toInt() and 0xFF) shl 8) + (data[10].toInt() and 0xFF)

        val erasePageSize = (
                ((data[15].toLong() and 0xFF) shl 24) +
                        ((data[14].toLong() and 0xFF) shl 16) +
                        ((data[13].toLong() and 0xFF) shl 8) +
                        (data[12].toLong() and 0xFF)
                )

        // Each version arrives minor byte first, while the constructor takes major before minor.
        // This is the reverse of their order in the packet.
        eventBus?.post(
            MCUBLQueryExtendedInfoResult(
                bootloaderVersionMajor,
                bootloaderVersionMinor,
                applicationVersionMajor,
                applicationVersionMinor,
                signatureAddress,
                signatureValue,
                erasePageSize
            )
        )

        return true
    }
}
