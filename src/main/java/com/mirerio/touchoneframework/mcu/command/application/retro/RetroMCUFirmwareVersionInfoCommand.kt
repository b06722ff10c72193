/*
 * Builds a retro MCU application command with byte 0xD7 and no payload, set once at construction.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class RetroMCUFirmwareVersionInfoCommand : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(MCUApplicationPacketFlag.CMD_FIRMWARE_VERSION_INFO, null, 250)
    }

}
