/*
 * Builds a retro NVM write with the slot at buffer index 1, the constant 32 at index 2, up to 32
 * data bytes from index 3 and a checksum as the last byte.
 */
package com.mirerio.touchoneframework.mcu.command.nvm.retro

import com.mirerio.touchoneframework.mcu.command.BaseCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

/**
 * @brief RetroMCUWriteNvmSlotCommand is a concrete class that subclasses the BaseCommand.
 * It is responsible for generating the command for writing NVM buffer.
 */
class RetroMCUWriteNvmSlotCommand(slot: Int, data: ByteArray) : BaseCommand() {

    companion object {
        private const val nvmDataMaxSize = 32
    }

    init {
        initCommand(4 + nvmDataMaxSize, MCUApplicationPacketFlag.WRITE_NVM_DATA, 250)

        buffer?.also {
            val size = if (data.size <= nvmDataMaxSize) data.size else nvmDataMaxSize
            var checksum = 0

            it[1] = slot.toByte()
            it[2] = nvmDataMaxSize.toByte()
            System.arraycopy(data.copyOf(size), 0, it, 3, size)

            for (i in 0 until it.size - 1) {
                // Sums every byte except the last, including byte 0, and keeps only the low 8
                // bits.
                checksum = checksum + (it[i].toInt() and 0xFF) and 0xFF
            }

            // The checksum makes all bytes total 0 mod 256, so a sum of 0x30 gives 0xD0 and a sum
            // of 0 gives 0.
            it[it.size - 1] = (256 - checksum and 0xFF).toByte()
        }
    }

}
