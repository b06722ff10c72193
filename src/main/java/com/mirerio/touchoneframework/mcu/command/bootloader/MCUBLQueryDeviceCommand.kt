/*
 * Builds the bootloader command from byte 0x02 and the value 0 alone, with no bytes written after
 * initCommand.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLQueryDeviceCommand is a concrete class that subclasses the Command. It is responsible
 * for generating the QUERY_DEVICE command for MCU Bootloader.
 */
class MCUBLQueryDeviceCommand : BaseMcuBootloaderCommand() {

    init {
        initCommand(MCUBootloaderPacketFlag.BL_QUERY_DEVICE, 0)
    }
}
