/*
 * Sends application command 0xD2 with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class MCUEnterBootloaderCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(0xD2.toByte(), delayMs = 250)
    }
}
