/*
 * Sends application command 0xFF with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class MCUResetWatchdogCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(0xFF.toByte(), delayMs = 250)
    }
}
