/*
 * Builds a retro MCU application command with byte 0xDE and no payload, set once at construction.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class RetroMCUReadSerialNumberCommand : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(0xDE.toByte(), null, 250)
    }

}
