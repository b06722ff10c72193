/*
 * Sends application command 0xDC with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUUnlockSerialNumberCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(MCUApplicationPacketFlag.CMD_UNLOCK_SERIAL_NUMBER, delayMs = 250)
    }
}
