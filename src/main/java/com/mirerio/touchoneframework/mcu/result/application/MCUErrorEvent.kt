/*
 * Wraps an MCU error code in an event whose text form embeds that code for logging.
 */
package com.mirerio.touchoneframework.mcu.result.application

/**
 * Error event reported by the MCU, carrying the raw error code.
 */
class MCUErrorEvent(val errorCode: Int) {
    override fun toString(): String {
        return "(MCU Error Event Code:$errorCode)"
    }
}
