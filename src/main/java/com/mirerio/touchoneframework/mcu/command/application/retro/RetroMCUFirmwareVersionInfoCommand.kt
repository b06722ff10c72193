/*
 * Builds a retro MCU application command with byte 0xD7 and no payload, set once at construction.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class RetroMCUFirmwareVersionInfoCommand : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(0xD7.toByte(), null, 250)
    }

}
