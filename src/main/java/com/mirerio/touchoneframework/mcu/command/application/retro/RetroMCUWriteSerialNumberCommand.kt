/*
 * Builds a retro MCU application command with byte 0xDD whose payload is the caller's serial
 * array, passed through as given.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class RetroMCUWriteSerialNumberCommand(serial: ByteArray) : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(0xDD.toByte(), serial, 250)
    }

}
