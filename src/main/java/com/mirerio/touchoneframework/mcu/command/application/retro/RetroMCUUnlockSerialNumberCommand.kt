/*
 * Builds a retro MCU application command with byte 0xDC and no payload, set once at construction.
 */
package com.mirerio.touchoneframework.mcu.command.application.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand

class RetroMCUUnlockSerialNumberCommand : BaseMcuApplicationCommand() {

    init {
        initRetroMcuCommand(0xDC.toByte(), null, 250)
    }

}
