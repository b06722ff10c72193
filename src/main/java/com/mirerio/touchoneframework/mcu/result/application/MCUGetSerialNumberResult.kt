/*
 * Decodes a six-byte serial number payload into batch, id and increment fields, then derives the
 * serial number as a fixed base plus that increment.
 */
package com.mirerio.touchoneframework.mcu.result.application

import java.util.Arrays

class MCUGetSerialNumberResult(val data: ByteArray) {

    companion object {
        private const val BASE_SN = 100000000
    }

    var batch: Int = 0
    var serialIncrement: Int = 0
    var id: Int = 0
    /**
     * Starts at BASE_SN, and processSerialNumber adds the increment to it exactly once.
     */
    var serialNumber: Int = BASE_SN

    /**
     * Decoding runs at construction, so data shorter than six bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    init {
        processSerialNumber(data)
    }

    private fun processSerialNumber(data: ByteArray) {
        // Batch is 10 bits, made of all of byte 0 and then the top two bits of byte 1; bytes 0x01
        // and 0x80 give 4 + 2 = 6.
        batch = ((data[0].toInt() and 0xFF).shl(2)) + ((data[1].toInt() and 0xC0).ushr(6))
        // Big-endian 24-bit value from bytes 3 to 5, so 0x00, 0x01, 0x02 give 258.
        serialIncrement =
            (data[5].toInt() and 0xFF) + (((data[4].toInt() and 0xFF).shl(8))) + (((data[3].toInt() and 0xFF).shl(16)))
        // Id is 14 bits, made of the low six bits of byte 1 and then byte 2.
        id = (data[2].toInt() and 0xFF) + ((data[1].toInt() and 0x3F).shl(8))
        serialNumber += serialIncrement
    }

    override fun toString(): String {
        val dataString: String = Arrays.toString(data)
        return "($dataString, Batch:$batch, Increment:$serialIncrement, ID:$id, SN:$serialNumber)"
    }
}
