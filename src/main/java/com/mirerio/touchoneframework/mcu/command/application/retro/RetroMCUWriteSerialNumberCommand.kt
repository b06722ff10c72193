/*
 * Builds a retro MCU application command with byte 0xDD whose payload is the caller's serial
 * array, passed through as given.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class RetroMCUWriteSerialNumberCommand(serial: ByteArray) : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(MCUApplicationPacketFlag.CMD_SET_SERIAL_NUMBER, serial, 250)
    }

}
