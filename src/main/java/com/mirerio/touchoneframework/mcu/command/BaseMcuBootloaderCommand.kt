/*
 * Prepares fixed 64-byte bootloader frames whose first byte is the flag and whose remaining bytes
 * are zero; no sequence number or checksum is written, and the buffer is allocated once and
 * cleared on each call.
 */
package com.mirerio.touchoneframework.mcu.command

import java.util.Arrays

open class BaseMcuBootloaderCommand : BaseCommand() {

    companion object {
        private const val BOOTLOADER_COMMAND_LENGTH = 64
    }

    fun initCommand(commandFlag: Byte, delayMs: Int) {
        this.delayMs = delayMs
        this.commandFlag = commandFlag
        if (buffer == null) {
            buffer = ByteArray(BOOTLOADER_COMMAND_LENGTH)
        }
        buffer?.apply {
            Arrays.fill(this, 0)
            if (size > 0) {
                this[0] = commandFlag
            }
        }
    }

}
