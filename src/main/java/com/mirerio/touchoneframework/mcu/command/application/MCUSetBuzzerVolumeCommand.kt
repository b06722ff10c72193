/*
 * Sends application command 0x02 with payload 0x01 and the volume clamped to 1–99, so 0 becomes 1
 * and 150 becomes 99, with delayMs 30.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUSetBuzzerVolumeCommand(volume: Int) : BaseMcuApplicationCommand() {
    init {
        val volumeByte = (when {
            volume < 1 -> 1
            volume > 99 -> 99
            else -> volume
        }).toByte()

        initMcuCommand(
            MCUApplicationPacketFlag.CMD_SET_BUZZER_VOLUME,
            payload = byteArrayOf(0x01, volumeByte),
            delayMs = 30
        )
    }
}
