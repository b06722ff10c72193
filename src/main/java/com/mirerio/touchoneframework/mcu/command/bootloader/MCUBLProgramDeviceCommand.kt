/*
 * Builds a bootloader write with byte 0x05, putting the address in bytes 1 to 4 and the data
 * length in byte 5, zeroing bytes 6 and 7, and placing the data at the buffer's end.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLProgramDeviceCommand is a concrete class that subclasses the Command. It is responsible
 * for generating the PROGRAM_DEVICE command for MCU Bootloader.
 */
class MCUBLProgramDeviceCommand(address: Int, data: ByteArray?) : BaseMcuBootloaderCommand() {
    companion object {
        private const val maxLength = 56
    }

    init {
        // Null data skips all setup, so initCommand is never called, and data over 56 bytes yields
        // an empty buffer.
        data?.also {
            if (it.size > maxLength) {
                buffer = ByteArray(0)
            } else {
                initCommand(MCUBootloaderPacketFlag.BL_PROGRAM_DEVICE, 0)

                buffer?.apply {
                    this[1] = (address and 0xFF).toByte()
                    this[2] = (address shr 8 and 0xFF).toByte()
                    this[3] = (address shr 16 and 0xFF).toByte()
                    this[4] = (address shr 24 and 0xFF).toByte()
                    this[5] = (it.size and 0xFF).toByte()
                    this[6] = 0
                    this[7] = 0
                    // The data is right-aligned, so 20 bytes fill the last 20 positions of the
                    // buffer.
                    System.arraycopy(it, 0, this, this.size - it.size, it.size)
                }
            }
        }
    }
}
