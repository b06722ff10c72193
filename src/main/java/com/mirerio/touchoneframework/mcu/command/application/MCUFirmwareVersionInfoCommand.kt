/*
 * Sends application command 0xD7 with no payload as a 5-byte frame, with delayMs 250.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUFirmwareVersionInfoCommand : BaseMcuApplicationCommand() {
    init {
        initMcuCommand(MCUApplicationPacketFlag.CMD_FIRMWARE_VERSION_INFO, delayMs = 250)
    }
}
