/*
 * Builds the bootloader command from byte 0x0C and the value 100 alone, with no bytes written
 * after initCommand.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLQueryExtendedInfoCommand is a concrete class that subclasses the Command. It is responsible
 * for generating the QUERY_EXTENDED_INFO command for MCU Bootloader.
 */
class MCUBLQueryExtendedInfoCommand : BaseMcuBootloaderCommand() {

    init {
        initCommand(MCUBootloaderPacketFlag.BL_QUERY_EXTENDED_INFO, 100)
    }
}
