/*
 * Describes one memory region from a bootloader device query by type, base address and length, and
 * can detect an all-empty entry.
 */
package com.mirerio.touchoneframework.mcu.result.bootloader

class MCUBLQueryDeviceResult2(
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

    /**
     * True only when every field is empty, as in NONE,0,0; a NONE entry with a nonzero address
     * counts as valid.
     */
    fun isInvalid(): Boolean {
        return type == QueryDeviceType.NONE && baseAddress == 0 && length == 0
    }
}
