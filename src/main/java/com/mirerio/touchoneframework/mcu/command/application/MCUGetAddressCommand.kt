/*
 * Sends application command 0xCF with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class MCUGetAddressCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(0xCF.toByte(), delayMs = 250)
    }
}
