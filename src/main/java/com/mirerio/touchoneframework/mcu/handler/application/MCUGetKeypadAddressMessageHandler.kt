/*
 * Recognises the keypad address reply and posts its byte 5 as an MCUGetKeypadAddressResult.
 */
package com.mirerio.touchoneframework.mcu.handler.application

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.application.MCUGetKeypadAddressResult
import com.squareup.otto.Bus

private const val KEYPAD_ADDRESS_RESPONSE_TYPE = 0xCF
private const val KEYPAD_ADDRESS_MESSAGE_SIZE = 6

class MCUGetKeypadAddressMessageHandler(private val eventBus: Bus? = null) : MessageHandler{

    override fun handle(message: ByteArray?): Boolean {
        if (message == null) {
            return false
        }
        // Requires at least 8 bytes, 0x05 at byte 0 and the response type at byte 3, and the
        // address is posted as a raw signed Byte.
        if(message.size > KEYPAD_ADDRESS_MESSAGE_SIZE + 1 &&
                message[0] == 0x05.toByte() && message[3] == KEYPAD_ADDRESS_RESPONSE_TYPE.toByte()) {
            val address = message[5]
            eventBus?.post(MCUGetKeypadAddressResult(address.toInt()))
            return true
        }
        return false
    }
}
