/*
 * Builds the retro comms-watchdog enable command: the CMD_ENABLE_COMMS_WDT flag, no payload and a
 * timeout of 250, via initRetroMcuCommand.
 */
package com.mirerio.touchoneframework.mcu.command.watchdog.retro

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class RetroMCUEnableWatchdogCommand : BaseMcuApplicationCommand() {
    init {
        initRetroMcuCommand(MCUApplicationPacketFlag.CMD_ENABLE_COMMS_WDT, delayMs = 250)
    }
}
