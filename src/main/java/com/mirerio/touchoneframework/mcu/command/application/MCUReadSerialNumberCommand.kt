/*
 * Sends application command 0xDF with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class MCUReadSerialNumberCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(0xDF.toByte(), delayMs = 250)
    }
}
