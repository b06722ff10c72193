/*
 * Builds the retro command that carries the MCU_WATCHDOG_MESSAGE flag, with no payload and a
 * timeout of 250, via initRetroMcuCommand.
 */
package com.mirerio.touchoneframework.mcu.command.watchdog.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class RetroMCUWatchdogMessageCommand : BaseMcuApplicationCommand() {
    init {
        initRetroMcuCommand(MCUApplicationPacketFlag.MCU_WATCHDOG_MESSAGE, delayMs = 250)
    }
}
