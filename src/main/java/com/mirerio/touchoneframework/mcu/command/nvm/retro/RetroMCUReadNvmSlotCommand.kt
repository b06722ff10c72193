/*
 * Calls initCommand with 2, byte 0xE3 and 250, then writes the slot's low byte to buffer index 1
 * unless the buffer is null.
 */
package com.mirerio.touchoneframework.mcu.command.nvm.retro

import com.mirerio.touchoneframework.mcu.command.BaseCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

/**
 * @brief RetroMCUReadNvmSlotCommand is a concrete class that subclasses the BaseCommand.
 * It is responsible to generate the command for reading an NVM slot.
 */
class RetroMCUReadNvmSlotCommand(slot: Int) : BaseCommand() {

    init {
        initCommand(2, MCUApplicationPacketFlag.READ_NVM_DATA, 250)

        buffer?.also {
            it[1] = slot.toByte()
        }
    }

}
