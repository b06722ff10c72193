/*
 * Builds a command with the ENABLE_MCU_WATCHDOG flag whose byte at index 1 is 1 for on or 0 for
 * off.
 */
package com.mirerio.touchoneframework.mcu.command.watchdog

import com.mirerio.touchoneframework.mcu.command.BaseCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUSwitchWatchdogCommand(private val enable: Boolean) : BaseCommand() {

    companion object {
        private const val ON: Byte = 1
        private const val OFF: Byte = 0
    }

    init {
        initCommand(2, MCUApplicationPacketFlag.ENABLE_MCU_WATCHDOG, 250)
        // The block runs only if initCommand left a non-null buffer. Without one, no switch byte
        // is written.
        buffer?.let {
            if (enable) {
                it[1] = ON
            } else {
                it[1] = OFF
            }
        }
    }

}
