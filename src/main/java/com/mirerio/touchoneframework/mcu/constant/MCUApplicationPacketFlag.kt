/*
 * Holds the one-byte flags that name MCU application and watchdog packets. The command classes
 * pass these flags to initCommand, initMcuCommand or initRetroMcuCommand.
 */
package com.mirerio.touchoneframework.mcu.constant

object MCUApplicationPacketFlag {
    // MCU Application Packet Flag list
    const val MCU_ERROR_MESSAGE: Byte = 0x06
    const val CMD_SET_BUZZER_VOLUME: Byte = 0x02
    const val CMD_BUZZER_PLAY_NOTES: Byte = 0x01
    /**
     * Kotlin Byte is signed, so values above 0x7F need toByte. For example, 0xDD is stored as -35.
     */
    const val CMD_SET_SERIAL_NUMBER: Byte = 0xDD.toByte()
    const val CMD_GET_SERIAL_NUMBER: Byte = 0xDF.toByte()
    const val RETRO_CMD_GET_SERIAL_NUMBER: Byte = 0xDE.toByte()
    const val CMD_FIRMWARE_VERSION_INFO: Byte = 0xd7.toByte()
    const val CMD_UNLOCK_SERIAL_NUMBER: Byte = 0xDC.toByte()
    const val CMD_ENABLE_COMMS_WDT: Byte = 0xFE.toByte()
    /**
     * This shares the value 0xFF with MCU_WATCHDOG_MESSAGE, so the byte alone cannot tell these
     * two flags apart.
     */
    const val CMD_RESET_COMMS_WDT: Byte = 0xFF.toByte()
    const val CMD_SET_KEYPAD_ADDRESS: Byte = 0xCD.toByte()
    const val CMD_GET_KEYPAD_ADDRESS: Byte = 0xCF.toByte()
    const val CMD_ENTER_BOOTLOADER: Byte = 0xD2.toByte()
    const val CMD_DELAY_COMMS_WDT: Byte = 0xFD.toByte()
    const val NVM_DATA_INFO: Byte = 0xE4.toByte()
    const val ENABLE_MCU_WATCHDOG: Byte = 0xEA.toByte()
    const val IGNORE_NULL_PACKETS: Byte = 0xE0.toByte()
    const val UPDATE_MODULE_STATE_TO_RESET: Byte = 0xE1.toByte()
    const val READ_NVM_DATA: Byte = 0xE3.toByte()
    const val WRITE_NVM_DATA: Byte = 0xE2.toByte()

    // MCU Watchdog Packet flag list
    const val MCU_PANEL_COMMS_ERROR: Byte = 0x45
    const val MCU_WATCHDOG_MESSAGE: Byte = 0xFF.toByte()
    const val MCU_ERROR: Byte = 0x52
}
