/*
 * Sends application command 0xD2 with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUEnterBootloaderCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(MCUApplicationPacketFlag.CMD_ENTER_BOOTLOADER, delayMs = 250)
    }
}
