/*
 * Builds a bootloader read request with byte 0x07, then stores a start address and a length in
 * buffer bytes 1 to 5; an out-of-range length leaves an empty buffer instead.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLGetDataCommand is a concrete class that subclasses the Command. It is responsible
 * for generating the GET_DATA command for MCU Bootloader.
 * @param Int             startAddress       Command argument
 * @param Int             length             Command argument
 */
class MCUBLGetDataCommand(startAddress: Int, length: Int) : BaseMcuBootloaderCommand() {
    private val maxLength = 56

    init {
        // Only lengths 0 through 56 pass; 57 or -1 give an empty buffer, and initCommand is never
        // called.
        if (length > maxLength || length < 0) {
            buffer = ByteArray(0)
        } else {
            initCommand(MCUBootloaderPacketFlag.BL_GET_DATA, 100)

            buffer?.apply {
                // The address goes low byte first, so 0x12345678 gives 0x78, 0x56, 0x34, 0x12 at
                // indices 1 to 4.
                this[1] = (startAddress and 0xFF).toByte()
                this[2] = (startAddress shr 8 and 0xFF).toByte()
                this[3] = (startAddress shr 16 and 0xFF).toByte()
                this[4] = (startAddress shr 24 and 0xFF).toByte()
                this[5] = (length and 0xFF).toByte()
            }

        }
    }

}
