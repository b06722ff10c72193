/*
 * Sends application command 0xFF with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUResetWatchdogCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(MCUApplicationPacketFlag.CMD_RESET_COMMS_WDT, delayMs = 250)
    }
}
