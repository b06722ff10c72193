/*
 * Builds the bootloader command from byte 0x08 and the value 1000 alone, with no bytes written
 * after initCommand.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLResetDeviceCommand is a concrete class that subclasses the Command. It is responsible
 * for generating the RESET_DEVICE command for MCU Bootloader.
 */
class MCUBLResetDeviceCommand : BaseMcuBootloaderCommand() {

    init {
        initCommand(MCUBootloaderPacketFlag.BL_RESET_DEVICE, 1000)
    }
}
