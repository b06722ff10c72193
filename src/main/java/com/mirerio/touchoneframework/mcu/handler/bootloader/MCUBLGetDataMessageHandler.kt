/*
 * Checks a 63-byte bootloader get-data reply that starts with bytes 6,7. It decodes the address
 * and the payload at the end of the packet, then posts them on the bus as an MCUBLGetDataResult.
 */
package com.mirerio.touchoneframework.mcu.handler.bootloader

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.bootloader.MCUBLGetDataResult
import com.squareup.otto.Bus

class MCUBLGetDataMessageHandler(
    private val eventBus: Bus? = null
) : MessageHandler {

    companion object {
        const val dataLength = 0x3F
        const val maxDataPayLoad = 0x38
    }

    override fun handle(data: ByteArray?): Boolean {
        if (null == data) {
            return false
        }

        // A packet is accepted only if it is exactly 63 bytes long and its first two bytes are 6
        // and 7. Any other packet returns false and nothing is posted.
        if (data.size != dataLength || data[0] != 6.toByte() || data[1] != 7.toByte()) {

            return false
        }

        // little-endian address in bytes 2..5
        val address = (
                ((data[5].toLong() and 0xFF) shl 24) +
                        ((data[4].toLong() and 0xFF) shl 16) +
                        ((data[3].toLong() and 0xFF) shl 8) +
                        (data[2].toLong() and 0xFF)
                )
        val payLoadLength = (data[6].toInt() and 0xFF)

        // Byte 6 is read as unsigned, so it can be 0 to 255. Anything above 56 is rejected, which
        // means the copy below always starts at index 7 or later. For example, a length of 56
        // copies bytes 7..62 and a length of 0 gives an empty array.
        if(payLoadLength > maxDataPayLoad) {
            return false
        }

        // the payload sits at the end of the packet
        val payload = data.copyOfRange(data.size - payLoadLength, data.size)

        // The bus is optional. Without one, the packet is still decoded and true is returned.
        eventBus?.post(
            MCUBLGetDataResult(address, payload)
        )

        return true

    }

}
