/*
 * Builds an application command with the CMD_ENABLE_COMMS_WDT flag and an empty payload, so only
 * the flag and the framing from initMcuCommand are sent.
 */
package com.mirerio.touchoneframework.mcu.command.watchdog

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUEnableWatchdogCommand : BaseMcuApplicationCommand() {
    init {
        val data = ByteArray(0)
        initMcuCommand(MCUApplicationPacketFlag.CMD_ENABLE_COMMS_WDT, data, 250)
    }
}
