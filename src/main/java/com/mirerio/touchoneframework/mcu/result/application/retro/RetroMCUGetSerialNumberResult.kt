/*
 * Decodes a six-byte serial number into batch, a 24-bit serial and id, then classifies it by id:
 * valid for either known solution id, and text only for the text id.
 */
package com.mirerio.touchoneframework.mcu.result.application.retro

import kotlin.experimental.and

class RetroMCUGetSerialNumberResult(val serialNumber: ByteArray) {
    val batch: Int
    val serial: Long
    val id: Int
    val text: Boolean
    val valid: Boolean

    companion object {
        private const val SOLUTION_ICON_ID: Int = 1980
        private const val SOLUTION_TEXT_ID: Int = 2328
    }

    init {
        // Uses the same bit layout as MCUGetSerialNumberResult; toUByte stops bytes with the high
        // bit set from becoming negative.
        batch = ((serialNumber[0].toUByte()).toInt().shl(2)) + ((serialNumber[1].and(0xC0.toByte()).toUByte().toInt()).ushr(6))
        // Built as a Long ranging from 0 to 16777215, with no base added.
        serial = ((serialNumber[5].toUByte().toLong())) + ((serialNumber[4].toUByte().toLong()).shl(8)) + ((serialNumber[3].toUByte().toLong()).shl(16))
        id = (serialNumber[2].toUByte().toInt()) + ((serialNumber[1].and(0x3F.toByte()).toUByte().toInt()).shl(8))

        // An id of 2328 makes both text and valid true, 1980 makes only valid true, and any other
        // id makes both false.
        text = id == SOLUTION_TEXT_ID
        valid = (id == SOLUTION_ICON_ID) || (id == SOLUTION_TEXT_ID)
    }

    override fun toString(): String {
        return "RetroSerialNumber(batch:$batch,serial:$serial,id:$id,text:$text,valid:$valid)"
    }
}
