/*
 * Defines a fixed command with the UPDATE_MODULE_STATE_TO_RESET flag and nothing beyond what
 * initCommand sets up.
 */
package com.mirerio.touchoneframework.mcu.command.other

import com.mirerio.touchoneframework.mcu.command.BaseCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUUpdateModuleStateToResetCommand : BaseCommand() {
    init {
        initCommand(1, MCUApplicationPacketFlag.UPDATE_MODULE_STATE_TO_RESET, 250) // 0xE1 packet type
    }
}
