/*
 * Sends application command 0xDD carrying a 6-byte serial; any other length leaves an empty buffer
 * and a zero delay, and no sequence number is consumed.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

class MCUWriteSerialNumberCommand(serial: ByteArray) :
    BaseMcuApplicationCommand() {
    private val serialNumberLength: Int = 6

    init {
        if (serial.size != serialNumberLength) {
            buffer = ByteArray(0)
        } else {
            initMcuCommand(MCUApplicationPacketFlag.CMD_SET_SERIAL_NUMBER, payload = serial, delayMs = 250)
        }
    }
}
