/*
 * Builds the bootloader command from byte 0x04 and the value 100 alone, with no bytes written
 * after initCommand.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLEraseDeviceCommand is a concrete class that subclasses the Command. It is responsible
 * for generating the ERASE_DEVICE command for MCU Bootloader.
 */
class MCUBLEraseDeviceCommand : BaseMcuBootloaderCommand() {

    init {
        initCommand(MCUBootloaderPacketFlag.BL_ERASE_DEVICE, 100)
    }
}
