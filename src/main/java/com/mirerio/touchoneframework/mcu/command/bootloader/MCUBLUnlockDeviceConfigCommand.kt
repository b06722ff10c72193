/*
 * Builds the bootloader command with byte 0x03 and the value 100, then sets buffer byte 1 to 0x01
 * when lock is true or to 0x00 when it is false.
 */
package com.mirerio.touchoneframework.mcu.command.bootloader

import com.mirerio.touchoneframework.mcu.command.BaseMcuBootloaderCommand
import com.mirerio.touchoneframework.mcu.constant.MCUBootloaderPacketFlag

/**
 * @brief MCUBLUnlockDeviceConfigCommand is a concrete class that subclasses the Command.
 * It is responsible for generating the UNLOCK_DEVICE_CONFIG command for MCU Bootloader.
 */
class MCUBLUnlockDeviceConfigCommand(lock: Boolean) : BaseMcuBootloaderCommand() {

    companion object {
        private const val UNLOCK = 0x00.toByte()
        private const val LOCK = 0x01.toByte()
    }

    init {
        initCommand(MCUBootloaderPacketFlag.BL_UNLOCK_DEVICE_CONFIG, 100)

        // If initCommand leaves the buffer null, the flag byte is not written.
        buffer?.also {
            if (lock) {
                it[1] = LOCK
            } else {
                it[1] = UNLOCK
            }
        }
    }
}
