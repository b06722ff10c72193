/*
 * Builds the bootloader command from byte 0x06 and the value 100, then stores the address that
 * ends the programmed range in buffer bytes 1 to 4, low byte first.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLProgramCompleteCommand is a concrete class that subclasses the Command. It is
 * responsible for generating the PROGRAM_COMPLETE command for MCU Bootloader.
 */
class MCUBLProgramCompleteCommand(address: Int) : BaseMcuBootloaderCommand() {

    init {
        initCommand(MCUBootloaderPacketFlag.BL_PROGRAM_COMPLETE, 100)

        buffer?.apply {
            this[1] = (address and 0xFF).toByte()
            this[2] = (address shr 8 and 0xFF).toByte()
            this[3] = (address shr 16 and 0xFF).toByte()
            this[4] = (address shr 24 and 0xFF).toByte()
        }
    }
}
