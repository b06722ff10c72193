/*
 * Matches the serial number reply and posts a fresh copy of its six serial bytes as an
 * MCUGetSerialNumberResult.
 */
package com.mirerio.touchoneframework.mcu.handler.application

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.application.MCUGetSerialNumberResult
import com.squareup.otto.Bus

private const val SERIAL_NUMBER_RESPONSE_TYPE = 0xDF
private const val SERIAL_NUMBER_LENGTH = 6
/**
 * This comes to 10, so the length check below requires at least 11 bytes.
 */
private const val SERIAL_NUMBER_MESSAGE_SIZE = SERIAL_NUMBER_LENGTH + 4

/**
 * This class parses a message of the MCU which reports the serial number.
 */
class MCUGetSerialNumberMessageHandler(private val eventBus: Bus? = null) : MessageHandler {

    override fun handle(message: ByteArray?): Boolean {
        if (message == null) {
            return false
        }
        // Bytes 1 and 2 are not examined.
        if (message.size > SERIAL_NUMBER_MESSAGE_SIZE &&
                message[0] == 0x05.toByte() && message[3] == SERIAL_NUMBER_RESPONSE_TYPE.toByte()) {
            // Copies bytes 4 through 9, since the end index 10 is exclusive.
            val serialNumber = message.copyOfRange(4, 4 + SERIAL_NUMBER_LENGTH)
            eventBus?.post(MCUGetSerialNumberResult(serialNumber))
            return true
        }

        return false
    }
}
