/*
 * Frames MCU commands as a category byte, the payload length plus 2, the shared sequence number,
 * the flag, the payload and a trailing XOR checksum, reusing one buffer sized on the first call.
 * The two deprecated overloads build the same layout with the category fixed at 0x05. The
 * length-based overload writes a fixed 3 in the length byte and no payload.
 */
package com.mirerio.touchoneframework.mcu.command

import java.util.Arrays
import com.mirerio.touchoneframework.mcu.constant.MCUFlag

open class BaseMcuCommand : BaseCommand() {

    fun initMcuCommand(category: Byte, commandFlag: Byte, payload: ByteArray, delayMs: Int) {
        this.delayMs = delayMs
        this.commandFlag = commandFlag
        if (buffer == null) {
            // A 1-byte payload gives a 6-byte frame: 4 header bytes, the payload and the checksum.
            buffer = ByteArray(payload.size + 5)
        }
        buffer?.apply {
            val commandLength = size
            Arrays.fill(this, 0)
            this[0] = category
            this[1] = (payload.size + 2).toByte() // Payload + 2
            this[2] = commandSequence++
            this[3] = commandFlag
            System.arraycopy(payload, 0, this, 4, payload.size)
            // This must run last because it XORs bytes 1 through size-2, which covers the length,
            // sequence, flag and payload but not the category.
            this[commandLength - 1] = calculateChecksum(this)
        }
    }

    @Deprecated("Use BaseMcuCommand")
    fun initMcuCommand(commandFlag: Byte, payload: ByteArray, delayMs: Int) {
        this.delayMs = delayMs
        this.commandFlag = commandFlag
        if (buffer == null) {
            buffer = ByteArray(payload.size + 5)
        }
        buffer?.apply {
            val commandLength = size
            Arrays.fill(this, 0)
            this[0] = MCUFlag.ApplicationMarker
            this[1] = (payload.size + 2).toByte() // Payload + 2
            this[2] = commandSequence++
            this[3] = commandFlag
            System.arraycopy(payload, 0, this, 4, payload.size)
            this[commandLength - 1] = calculateChecksum(this)
        }
    }

    @Deprecated("Use BaseMcuCommand")
    fun initMcuCommand(commandLength: Int, commandFlag: Byte, delayMs: Int) {
        this.delayMs = delayMs
        this.commandFlag = commandFlag
        if (buffer == null) {
            buffer = ByteArray(commandLength)
        }
        buffer?.apply {
            Arrays.fill(this, 0)
            this[0] = MCUFlag.ApplicationMarker
            this[1] = 0x03
            this[2] = commandSequence++
            this[3] = commandFlag
            this[commandLength - 1] = calculateChecksum(this)
        }
    }
}
