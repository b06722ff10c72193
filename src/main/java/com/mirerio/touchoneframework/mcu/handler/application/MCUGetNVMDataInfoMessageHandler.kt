/*
 * Matches the NVM data info reply and posts eight of its bytes, with a fixed 0 as the first result
 * argument.
 */
package com.mirerio.touchoneframework.mcu.handler.application

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.application.MCUGetNVMDataInfoResult
import com.squareup.otto.Bus

private const val NVM_DATA_INFO_RESPONSE_TYPE = 0xE3

/**
 * This class parses a message of the MCU which reports NVM data info.
 */
class MCUGetNVMDataInfoMessageHandler(private val eventBus: Bus? = null) : MessageHandler {

    override fun handle(message: ByteArray?): Boolean {
        if (message == null) {
            return false
        }
        // The length must be exactly 64 bytes, and no other length is accepted.
        if (message.size == 64 &&
                message[0] == 0x05.toByte() && message[3] == NVM_DATA_INFO_RESPONSE_TYPE.toByte()) {
            // The end index is exclusive, so this copies bytes 4 through 11, eight bytes in all,
            // into a new array.
            val nvmData = message.copyOfRange(4, 12)
            eventBus?.post(MCUGetNVMDataInfoResult(0, nvmData))
            return true
        }

        return false
    }
}
