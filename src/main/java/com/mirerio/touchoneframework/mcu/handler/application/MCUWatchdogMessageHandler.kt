/*
 * Matches the watchdog reply, which must also carry 0x05 in byte 1 and 0x01 in byte 4, and posts
 * its byte 5 as an MCUWatchdogResult.
 */
package com.mirerio.touchoneframework.mcu.handler.application

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.application.MCUWatchdogResult
import com.squareup.otto.Bus

private const val WATCHDOG_RESPONSE_TYPE = 0xFF
private const val WATCHDOG_MESSAGE_SIZE = 7

class MCUWatchdogMessageHandler(private val eventBus: Bus? = null) : MessageHandler {

    override fun handle(message: ByteArray?): Boolean {
        if (message == null) {
            return false
        }
        if (message.size >= WATCHDOG_MESSAGE_SIZE &&
                message[0] == 0x05.toByte() && message[1] == 0x05.toByte() &&
                message[3] == WATCHDOG_RESPONSE_TYPE.toByte() && message[4] == 0x01.toByte()) {
            // the watchdog message data is 1 byte
            val watchdogResult: Byte = message[5] // it is the success byte
            // Byte is signed, so values 0x80 and above are negative and fail this test. An
            // out-of-range result posts nothing, yet the message still returns true as handled.
            if (watchdogResult >= 0 && watchdogResult < 6) {
                eventBus?.post(MCUWatchdogResult(watchdogResult))
            }
            return true
        }

        return false
    }
}
