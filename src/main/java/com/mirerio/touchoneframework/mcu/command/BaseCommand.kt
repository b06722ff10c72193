/*
 * Holds the buffer, flag and delay that every command shares, plus two checksum helpers that
 * subclasses apply once the buffer is filled. initCommand allocates the buffer only while it is
 * null and clears it on every call, so repeated calls reuse one array of the first length.
 */
package com.mirerio.touchoneframework.mcu.command

import java.util.Arrays

open class BaseCommand : Command {

    companion object {
        /**
         * Shared by every instance; subclasses read it and then increment it, and it wraps from
         * 127 to -128.
         */
        var commandSequence: Byte = 0
    }

    var commandFlag: Byte = 0
    var buffer: ByteArray? = null
    var delayMs: Int = 0

    override fun get() = buffer

    fun initCommand(length: Int, commandFlag: Byte, delayMs: Int) {
        this.delayMs = delayMs
        this.commandFlag = commandFlag
        if (buffer == null) {
            buffer = ByteArray(length)
        }
        buffer?.apply {
            Arrays.fill(this, 0)
            if (size > 0) {
                this[0] = commandFlag
            }
        }
    }

    fun calculateChecksum(buffer: ByteArray): Byte {
        var checksum = 0
        // The XOR skips byte 0 and the last byte, which is the checksum slot; e.g. [5,3,0,9,x]
        // gives 3^0^9 = 10.
        for (i in 1 until buffer.size - 1) {
            checksum = checksum xor buffer[i].toInt()
        }
        return checksum.toByte()
    }

    fun calculateRetroChecksum(buffer: ByteArray): Byte {
        var sum = 0
        for (i in 0 until buffer.size - 1) {
            sum += buffer[i].toInt()
        }
        // This is the two's complement of the byte sum, so all bytes including the checksum sum to
        // 0 mod 256; e.g. a sum of 0x0A gives 0xF6.
        return ((256 - sum) and 0xFF).toByte()
    }

    override fun delay(): Int {
        return delayMs
    }
}
