/*
 * Builds an application command with byte 0xE3 whose one-byte payload is the slot number.
 */
package com.mirerio.touchoneframework.mcu.command.nvm

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

/**
 * @brief MCUReadNvmSlotCommand is a concrete class that subclasses the BaseMcuApplicationCommand.
 * It is responsible to generate the command for reading an NVM slot.
 */
class MCUReadNvmSlotCommand(slot: Int) : BaseMcuApplicationCommand() {

    init {
        val payload = ByteArray(1)

        // Only the low 8 bits survive, so slot 257 is sent as 1.
        payload[0] = slot.toByte()

        initMcuCommand(MCUApplicationPacketFlag.READ_NVM_DATA, payload, 250)
    }

}
