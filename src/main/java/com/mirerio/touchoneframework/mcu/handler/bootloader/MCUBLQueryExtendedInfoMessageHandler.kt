/*
 * Checks a bootloader extended-info reply that starts with bytes 6,12 and is at least 16 bytes
 * long. It unpacks the device, revision and family IDs plus three little-endian config fields,
 * then posts them on the bus as one MCUBLQueryExtendedInfoResult.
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

        val deviceID = (data[2].toInt() and 0xFF)
        val deviceRevisionID = (data[3].toInt() and 0xFF)
        val numFamilyID = (data[4].toInt() and 0xFF)
        val familyID = (data[5].toInt() and 0xFF)

        // multi-byte values are little-endian
        val config1 = (
                ((data[9].toLong() and 0xFF) shl 24) +
                        ((data[8].toLong() and 0xFF) shl 16) +
                        ((data[7].toLong() and 0xFF) shl 8) +
                        (data[6].toLong() and 0xFF)
                )

        val config2 = ((data[11].toInt() and 0xFF) shl 8) + (data[10].toInt() and 0xFF)

        val config3 = (
                ((data[15].toLong() and 0xFF) shl 24) +
                        ((data[14].toLong() and 0xFF) shl 16) +
                        ((data[13].toLong() and 0xFF) shl 8) +
                        (data[12].toLong() and 0xFF)
                )

        // The constructor takes the revision ID before the device ID, and the family ID before the
        // family count. This is the reverse of their order in the packet.
        eventBus?.post(
            MCUBLQueryExtendedInfoResult(
                deviceRevisionID,
                deviceID,
                familyID,
                numFamilyID,
                config1,
                config2,
                config3
            )
        )

        return true
    }
}
