/*
 * Parses the firmware version reply into eight unsigned values and posts them as an
 * MCUGetFirmwareVersionResult, returning false for any message it does not match.
 */
package com.mirerio.touchoneframework.mcu.handler.application

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.application.MCUGetFirmwareVersionResult
import com.squareup.otto.Bus

private const val VERSION_INFO_RESPONSE_TYPE = 0xD7
private const val VERSION_INFO_MESSAGE_SIZE = 12

class MCUGetFirmwareVersionInfoMessageHandler(private val eventBus: Bus? = null) : MessageHandler {

    override fun handle(message: ByteArray?): Boolean {
        if(message == null){
            return false
        }
        val messageSize = message.size
        // A match needs more than 13 bytes, 0x05 in byte 0 and the response type in byte 3, and
        // bytes 1 and 2 are not checked.
        if(messageSize > VERSION_INFO_MESSAGE_SIZE +1 &&
                message[0] == 0x05.toByte() && message[3] == VERSION_INFO_RESPONSE_TYPE.toByte() ){
            // Masking with 0xFF reads each byte as unsigned, so byte 0xFE becomes 254 rather than
            // -2.
            val mainMode1 = message[4].toInt() and 0x00FF
            val mainMode2 = message[5].toInt() and 0x00FF
            val mainMode3 = message[6].toInt() and 0x00FF
            val bootMode1 = message[7].toInt() and 0x00FF
            val bootMode2 = message[8].toInt() and 0x00FF
            val bootMode3 = message[9].toInt() and 0x00FF
            val vendorSpecific1 = message[10].toInt() and 0x00FF
            val vendorSpecific2 = message[11].toInt() and 0x00FF

            // Consider the message done, even if the version data
            // has not been verified and could not be parsed yet.
            eventBus?.post(MCUGetFirmwareVersionResult(
                    true, mainMode1, mainMode2, mainMode3, bootMode1,
                    bootMode2, bootMode3, vendorSpecific1, vendorSpecific2))
            return true
        }
        return false
    }
}
