/*
 * Sends application command 0xDC with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class MCUUnlockSerialNumberCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(0xDC.toByte(), delayMs = 250)
    }
}
