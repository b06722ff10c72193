/*
 * Sends application command 0xCD with one payload byte, the low 8 bits of address; e.g. 0x1234
 * sends 0x34, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUSetAddressCommand(address: Int) : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(
            MCUApplicationPacketFlag.CMD_SET_KEYPAD_ADDRESS,
            payload = byteArrayOf((address and 0xFF).toByte()),
            delayMs = 250
        )
    }
}
