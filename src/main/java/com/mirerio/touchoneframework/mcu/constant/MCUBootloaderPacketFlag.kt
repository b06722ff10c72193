/*
 * Lists the one-byte flags for bootloader packets. All are below 0x80, so none needs toByte, and
 * some values, such as 0x06, repeat flags in MCUApplicationPacketFlag.
 */
package com.mirerio.touchoneframework.mcu.constant

object MCUBootloaderPacketFlag {
    const val BL_QUERY_DEVICE: Byte = 0x02
    const val BL_UNLOCK_DEVICE_CONFIG: Byte = 0x03
    const val BL_ERASE_DEVICE: Byte = 0x04
    const val BL_PROGRAM_DEVICE: Byte = 0x05
    const val BL_PROGRAM_COMPLETE: Byte = 0x06
    const val BL_GET_DATA: Byte = 0x07
    const val BL_RESET_DEVICE: Byte = 0x08
    const val BL_SIGN_FLASH: Byte = 0x09
    const val BL_QUERY_EXTENDED_INFO: Byte = 0x0C
}
