/*
 * Checks a bootloader query-device reply that starts with bytes 6,2. It decodes the memory type
 * and the first and last addresses, then posts them on the bus twice, once as
 * MCUBLQueryDeviceResult and once as MCUBLQueryDeviceResult2. Every rejection clears the
 * McuManager bootloader flag, and only a reply that passes every check sets it. That flag is what
 * ApplicationMacro.send reads to decide whether to queue application commands.
 */
package com.mirerio.touchoneframework.mcu.handler.bootloader

import android.util.Log
import codec.HexUtils
import com.mirerio.touchoneframework.mcu.McuManager
import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.result.bootloader.MCUBLQueryDeviceResult
import com.mirerio.touchoneframework.mcu.result.bootloader.MCUBLQueryDeviceResult2
import com.squareup.otto.Bus

class MCUBLQueryDeviceMessageHandler(
    private val eventBus: Bus? = null
) : MessageHandler {

    companion object {
        /**
         * This is added to the 56-byte data field to give a minimum packet size of 59. That makes
         * index 58, the flag byte, the highest index read.
         */
        private const val OVERHEAD_LENGTH = 3

        private const val DATA_FIELD_LENGTH: Byte = 0x38
        private const val DEVICE_FAMILY_MCU_V1: Byte = 0x02
        private const val DEVICE_FAMILY_MCU_V2: Byte = 0x03
        private const val FLAG_VALUE: Byte = 0xA5.toByte()
    }

    override fun handle(data: ByteArray?): Boolean {
        if (null == data) {
            McuManager.getInstance().setBootloaderMode(false)
            return false
        }

        // Packets longer than 59 bytes pass this check, and their extra bytes are ignored.
        if (data.size < DATA_FIELD_LENGTH + OVERHEAD_LENGTH || data[0] != 6.toByte() || data[1] != 2.toByte()) {
            McuManager.getInstance().setBootloaderMode(false)
            return false
        }

        Log.i("checkMcuUpdate", "handled query device event ${HexUtils.toHex(data)}")

        // Byte 2 must equal the data field length, 0x38.
        if (data[2] != DATA_FIELD_LENGTH) {
            Log.i("checkMcuUpdate", "Length not right ${data[2]} $DATA_FIELD_LENGTH")
            McuManager.getInstance().setBootloaderMode(false)
            return false
        }

        // Byte 3 must be one of the two accepted family codes. Both codes lead to the same
        // decoding below.
        if (data[3] != DEVICE_FAMILY_MCU_V1 && data[3] != DEVICE_FAMILY_MCU_V2) {
            Log.i("checkMcuUpdate", "Family value not correct. Actual:${data[3]}Expected:$DEVICE_FAMILY_MCU_V1 or $DEVICE_FAMILY_MCU_V2")
            McuManager.getInstance().setBootloaderMode(false)
            return false
        }

        // An unknown type code in byte 4 is logged and mapped to NONE instead of being rejected,
        // so the packet can still succeed.
        val queryType =
            when (data[4]) {
                0x1.toByte() -> MCUBLQueryDeviceResult.QueryDeviceType.PROGRAM_MEMORY
                0x2.toByte() -> MCUBLQueryDeviceResult.QueryDeviceType.EEPROM
                0x3.toByte() -> MCUBLQueryDeviceResult.QueryDeviceType.CONFIG_WORDS
                0xff.toByte() -> MCUBLQueryDeviceResult.QueryDeviceType.END_OF_TYPE_LIST
                else -> {
                    Log.i("checkMcuUpdate", "Device type ${data[4]}")
                    MCUBLQueryDeviceResult.QueryDeviceType.NONE
                }
            }

        // This is the same byte 4 mapping onto the second result class's enum. Both tables must
        // stay in step so the two posted results agree.
        val queryType2 =
            when (data[4]) {
                0x1.toByte() -> MCUBLQueryDeviceResult2.QueryDeviceType.PROGRAM_MEMORY
                0x2.toByte() -> MCUBLQueryDeviceResult2.QueryDeviceType.EEPROM
                0x3.toByte() -> MCUBLQueryDeviceResult2.QueryDeviceType.CONFIG_WORDS
                0xff.toByte() -> MCUBLQueryDeviceResult2.QueryDeviceType.END_OF_TYPE_LIST
                else -> {
                    Log.i("checkMcuUpdate", "Device type ${data[4]}")
                    MCUBLQueryDeviceResult2.QueryDeviceType.NONE
                }
            }

        // The packet is accepted only if byte 58 holds the 0xA5 flag. This check runs after the
        // type decoding, so an unknown type is logged even when the flag then fails.
        if (data[58] != FLAG_VALUE) {
            Log.i("checkMcuUpdate", "vFlag not correct Actual:${data[58]}, Expected:${FLAG_VALUE}")
            McuManager.getInstance().setBootloaderMode(false)
            return false
        }

        // little-endian addresses in bytes 5..8 and 9..12
        val firstAddress =
            ((data[8].toInt() and 0xFF) shl 24) +
                    ((data[7].toInt() and 0xFF) shl 16) +
                    ((data[6].toInt() and 0xFF) shl 8) +
                    (data[5].toInt() and 0xFF)

        val lastAddress =
            ((data[12].toInt() and 0xFF) shl 24) +
                    ((data[11].toInt() and 0xFF) shl 16) +
                    ((data[10].toInt() and 0xFF) shl 8) +
                    (data[9].toInt() and 0xFF)

        // Both result classes carry identical data, so subscribers to either class receive the
        // reply.
        eventBus?.post(
            MCUBLQueryDeviceResult(
                queryType,
                firstAddress,
                lastAddress
            )
        )

        eventBus?.post(
            MCUBLQueryDeviceResult2(
                queryType2,
                firstAddress,
                lastAddress
            )
        )

        Log.i("checkMcuUpdate", "[EventBus] Device query event posted")
        // The flag is set only here, after every check has passed. From this point
        // ApplicationMacro drops application commands until a failed query clears the flag.
        McuManager.getInstance().setBootloaderMode(true)

        return true
    }
}
