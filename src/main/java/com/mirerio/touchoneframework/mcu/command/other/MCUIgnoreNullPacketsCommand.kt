/*
 * Builds a command carrying a count of null packets to ignore, then seals the buffer with a
 * checksum in its last byte. A count above 255 produces an empty buffer instead of a packet.
 */
package com.mirerio.touchoneframework.mcu.command.other

import com.mirerio.touchoneframework.mcu.command.BaseCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUIgnoreNullPacketsCommand(count: Int) : BaseCommand() {
    init {
        if (count > maxIgnoreCount) {
            buffer = ByteArray(0)
        } else {
            initCommand(3, MCUApplicationPacketFlag.IGNORE_NULL_PACKETS, 250)

            buffer?.let {
                // toByte keeps only the low 8 bits, so a count of 200 is stored as 0xC8, which
                // reads as -56 signed.
                it[1] = count.toByte()

                // last byte holds the two's-complement checksum of the preceding bytes
                val len = it.size - 1
                var cksum = 0
                for (i in 0 until len) {
                    cksum += it[i].toInt() and 0xFF
                    cksum = cksum and 0xFF
                }
                // The whole buffer then sums to zero mod 256. For example, a sum of 0x35 gives
                // 0xCB, and a sum of 0 gives 0x100, which truncates to 0.
                it[it.size - 1] = (0x100 - cksum).toByte()
            }
        }
    }

    companion object {
        private const val maxIgnoreCount = 255
    }
}
