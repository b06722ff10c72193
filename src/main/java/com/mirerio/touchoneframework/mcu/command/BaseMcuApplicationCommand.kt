/*
 * Builds two framings for application commands. initMcuCommand writes 0x05, the payload length
 * plus 2, the shared sequence number, the flag, the payload and a trailing XOR checksum.
 * initRetroMcuCommand writes the flag alone, or the flag, the payload length, the payload and a
 * sum checksum.
 */
package com.mirerio.touchoneframework.mcu.command

import java.util.Arrays
import com.mirerio.touchoneframework.mcu.constant.MCUFlag

open class BaseMcuApplicationCommand : BaseCommand() {

    fun initMcuCommand(commandFlag: Byte, payload: ByteArray = ByteArray(0), delayMs: Int) {
        this.delayMs = delayMs
        this.commandFlag = commandFlag
        // The size is fixed on the first call, so a later payload must not be longer, and a
        // shorter one leaves zero padding before the checksum.
        if (buffer == null) {
            buffer = ByteArray(payload.size + 5)
        }
        buffer?.apply {
            val commandLength = size
            Arrays.fill(this, 0)
            this[0] = MCUFlag.ApplicationMarker
            // A 1-byte payload writes 3 here and gives a 6-byte frame.
            this[1] = (payload.size + 2).toByte() // Payload + 2
            // Post-increment, so this frame carries the old value and the next frame gets one
            // more.
            this[2] = commandSequence++
            this[3] = commandFlag
            System.arraycopy(payload, 0, this, 4, payload.size)
            this[commandLength - 1] = calculateChecksum(this)
        }
    }

    fun initRetroMcuCommand(commandFlag: Byte, payload: ByteArray? = ByteArray(0), delayMs: Int) {
        this.delayMs = delayMs
        this.commandFlag = commandFlag
        val payloadSize = payload?.size ?: 0

        if (buffer == null) {
            // An empty payload gives a 1-byte frame holding only the flag; n bytes give the flag,
            // length, payload and checksum, which is n+3.
            buffer = ByteArray(if (payloadSize == 0) 1 else (payloadSize + 3))
        }

        buffer?.apply {
            Arrays.fill(this, 0)
            this[0] = commandFlag
            if (payloadSize > 0) {
                this[1] = payloadSize.toByte()
                System.arraycopy(payload!!, 0, this, 2, payload.size)
                this[size - 1] = calculateRetroChecksum(this)
            }
        }
    }
}
