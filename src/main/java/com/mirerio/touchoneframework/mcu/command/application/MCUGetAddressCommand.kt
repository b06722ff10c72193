/*
 * Sends application command 0xCF with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUGetAddressCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(MCUApplicationPacketFlag.CMD_GET_KEYPAD_ADDRESS, delayMs = 250)
    }
}
