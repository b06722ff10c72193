/*
 * Builds a retro MCU application command with byte 0xDC and no payload, set once at construction.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class RetroMCUUnlockSerialNumberCommand : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(MCUApplicationPacketFlag.CMD_UNLOCK_SERIAL_NUMBER, null, 250)
    }

}
