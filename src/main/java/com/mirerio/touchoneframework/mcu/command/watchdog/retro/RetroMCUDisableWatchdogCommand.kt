/*
 * Builds a command with the CMD_DELAY_COMMS_WDT flag and a delay byte at index 1.
 */
package com.mirerio.touchoneframework.mcu.command.watchdog.retro

import com.mirerio.touchoneframework.mcu.command.BaseCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class RetroMCUDisableWatchdogCommand(delay: Int) : BaseCommand() {

    init {
        initCommand(2, MCUApplicationPacketFlag.CMD_DELAY_COMMS_WDT, 250)

        buffer?.let {
            // Only delays from 0 to 15 pass through unchanged. Any other value, such as -3 or 20,
            // is sent as 1.
            if (delay < 0 || delay > 15) {
                it[1] = 1 // default
            } else {
                it[1] = delay.toByte()
            }
        }
    }
}
