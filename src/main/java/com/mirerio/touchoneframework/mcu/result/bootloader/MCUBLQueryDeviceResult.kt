/*
 * Describes one memory region from a bootloader device query by type, base address and length;
 * deprecated in favor of MCUBLQueryDeviceResult2, which adds an invalidity check.
 */
package com.mirerio.touchoneframework.mcu.result.bootloader

@Deprecated(message = "Use MCUBLQueryDeviceResult2")
class MCUBLQueryDeviceResult(
    val type: QueryDeviceType,
    val baseAddress: Int,
    val length: Int
) {
    enum class QueryDeviceType {
        NONE,
        PROGRAM_MEMORY,
        EEPROM,
        CONFIG_WORDS,
        END_OF_TYPE_LIST
    }

    override fun toString(): String {
        return "($type,$baseAddress,$length)"
    }
}
