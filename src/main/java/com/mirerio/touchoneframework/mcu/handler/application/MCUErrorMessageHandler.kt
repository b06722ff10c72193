/*
 * Recognises MCU error reports and publishes every error code. It posts a connection-status change
 * only when an error begins or gets worse, and errorState and lastErrorCode carry that state
 * between calls.
 */
package com.mirerio.touchoneframework.mcu.handler.application

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.application.MCUErrorEvent
import com.mirerio.touchoneframework.mcu.result.application.MCUUpdateConnectionEvent
import com.squareup.otto.Bus

/**
 * This class handles an error from the MCU in order to update MCU connection status.
 */
class MCUErrorMessageHandler(private val eventBus: Bus? = null) : MessageHandler {

    private var lastErrorCode = 0
    private val NO_FIRMWARE_ERROR = 9
    private var errorState: Boolean = false

    override fun handle(message: ByteArray?): Boolean {
        if (message == null) {
            return false
        }
        if (message.size > 6 && message[0].toInt() == 0x05 && message[1].toInt() == 0x06 &&
            message[3].toInt() == 0x45 && message[4].toInt() == 0x52 && message[5].toInt() == 0x52) {
            // "ERR" is at the right place. Let's parse the error code
            val errorCode = message[6]
            // Only ASCII digits '0' to '9' pass, so byte 0x37 becomes code 7.
            if (errorCode >= 0x30 && errorCode <= 0x39) {
                // digit found
                val errorCodeValue = (0x00FF and errorCode.toInt()) - 0x30
                eventBus?.post(MCUErrorEvent(errorCodeValue))
                // For example, codes 3, 3, 5 in a row post status events for the first 3 and for
                // the 5 only. Code 9 maps to NO_FIRMWARE, and any other code maps to FAILURE.
                if (!errorState || (errorCodeValue > lastErrorCode)) {
                    errorState = true
                    lastErrorCode = errorCodeValue
                    if (errorCodeValue == NO_FIRMWARE_ERROR) {
                        eventBus?.post(MCUUpdateConnectionEvent(
                            MCUUpdateConnectionEvent.ConnectionStatus.NO_FIRMWARE))
                    } else {
                        eventBus?.post(MCUUpdateConnectionEvent(
                                MCUUpdateConnectionEvent.ConnectionStatus.FAILURE))
                    }

                }
                return true
            }
        }
        // Reached for any non-null message that is not a digit error report, including an ERR with
        // a non-digit code, and it clears errorState so the next error posts a status event again.
        errorState = false
        return false
    }

}
