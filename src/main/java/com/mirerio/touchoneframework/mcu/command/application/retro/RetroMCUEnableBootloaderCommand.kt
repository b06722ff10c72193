/*
 * Builds a retro MCU application command from byte 0xD2, no payload and the value 250, all passed
 * to initRetroMcuCommand at construction.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

/**
 * @brief RetroMCUEnableBootloaderCommand is a concrete class that subclasses the Command. It is
 * responsible for generating the ENABLE_BOOTLOADER command.
 */
class RetroMCUEnableBootloaderCommand : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(MCUApplicationPacketFlag.CMD_ENTER_BOOTLOADER, null, 250)
    }
}
