/*
 * Builds an application command with the CMD_DELAY_COMMS_WDT flag and a one-byte payload. toByte
 * keeps only the low 8 bits of delay, so 256 sends 0.
 */
package com.mirerio.touchoneframework.mcu.command.watchdog

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUDisableWatchdogCommand(delay: Int) : BaseMcuApplicationCommand() {
    init {
        val data = ByteArray(1)
        data[0] = delay.toByte()
        initMcuCommand(MCUApplicationPacketFlag.CMD_DELAY_COMMS_WDT, data, 250)
    }
}
