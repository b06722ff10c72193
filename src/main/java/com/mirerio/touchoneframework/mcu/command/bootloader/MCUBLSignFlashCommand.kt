/*
 * Builds the bootloader command from byte 0x09 and the value 100 alone, with no bytes written
 * after initCommand.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLSignFlashCommand is a concrete class that subclasses the Command. It is responsible
 * for generating the SIGN_FLASH command for MCU Bootloader.
 */
class MCUBLSignFlashCommand : BaseMcuBootloaderCommand() {

    init {
        initCommand(MCUBootloaderPacketFlag.BL_SIGN_FLASH, 100)
    }
}
