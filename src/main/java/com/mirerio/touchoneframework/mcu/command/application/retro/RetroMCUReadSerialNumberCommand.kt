/*
 * Builds a retro MCU application command with byte 0xDE and no payload, set once at construction.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class RetroMCUReadSerialNumberCommand : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(MCUApplicationPacketFlag.RETRO_CMD_GET_SERIAL_NUMBER, null, 250)
    }

}
