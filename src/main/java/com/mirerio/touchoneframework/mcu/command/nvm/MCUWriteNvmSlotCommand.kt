/*
 * Builds an application command with byte 0xE2 and a fixed 34-byte payload holding the slot, then
 * the constant 32, then up to 32 data bytes.
 */
package com.mirerio.touchoneframework.mcu.command.nvm

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

/**
 * @brief MCUWriteNvmSlotCommand is a concrete class that subclasses the Command.
 * It is responsible for generating the command for writing NVM buffer.
 */
class MCUWriteNvmSlotCommand(slot: Int, data: ByteArray) : BaseMcuApplicationCommand() {
    companion object {
        private const val nvmDataMaxSize = 32
    }

    init {
        val payload = ByteArray(2 + nvmDataMaxSize)
        // Data past 32 bytes is dropped, and 5 bytes of data fill payload indices 2 to 6 and leave
        // the rest zero.
        val size = if (data.size <= nvmDataMaxSize) data.size else nvmDataMaxSize

        payload[0] = slot.toByte()
        payload[1] = nvmDataMaxSize.toByte()
        System.arraycopy(data.copyOf(size), 0, payload, 2, size)

        initMcuCommand(MCUApplicationPacketFlag.WRITE_NVM_DATA, payload, 250)
    }
}
