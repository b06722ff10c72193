/*
 * Sends a buzzer pattern as the payload of application command 0x01, with presets built in the
 * companion from Note and Duration codes. The payload is passed through unchanged. beep places one
 * note and duration pair after a leading 1, and chime places two pairs after a leading 2.
 */
package com.mirerio.touchoneframework.mcu.command.application

import com.mirerio.touchoneframework.mcu.command.BaseMcuApplicationCommand
import com.mirerio.touchoneframework.mcu.constant.MCUApplicationPacketFlag

open class MCUBuzzerCommand(rhythm: ByteArray) : BaseMcuApplicationCommand() {

    companion object {
        /**
         * Caller bytes go in unchecked; above 253 bytes the length byte wraps.
         */
        fun rhythm(rhythm: ByteArray) = MCUBuzzerCommand(rhythm)
        fun beep() = MCUBuzzerCommand(byteArrayOf(1, Note.NOTE_5.value, Duration.NOTE_16TH.value))
        fun chime() =
            MCUBuzzerCommand(
                byteArrayOf(
                    2,
                    Note.NOTE_3.value, Duration.SONG_HALF_SEC.value,
                    Note.NOTE_1.value, Duration.SONG_HALF_SEC.value
                )
            )

        fun steady() =
            MCUBuzzerCommand(byteArrayOf(1, Note.STEADY.value, 5, Note.NOTE_5.value))

        fun stop() =
            MCUBuzzerCommand(byteArrayOf(1, Note.STEADY.value, 0, Note.NOTE_1.value))

        fun fire() =
            MCUBuzzerCommand(byteArrayOf(1, Note.FIRE.value, 5))

        fun burglary() =
            MCUBuzzerCommand(byteArrayOf(1, Note.BURGLARY.value, 2))

    }

    /**
     * The wire codes run 0 to 6 in declaration order.
     */
    enum class Duration(val value: Byte) {
        SONG_ONE_SEC(0),
        SONG_HALF_SEC(1),
        NOTE_FULL(2),
        NOTE_HALF(3),
        NOTE_4TH(4),
        NOTE_8TH(5),
        NOTE_16TH(6)
    }

    enum class Note(val value: Byte) {
        NOTE_1(0),
        NOTE_2(1),
        NOTE_3(2),
        NOTE_4(3),
        NOTE_5(4),
        NOTE_6(5),
        NOTE_7(6),
        NOTE_8(7),
        /**
         * The codes skip 8 between NOTE_8 and STEADY.
         */
        STEADY(9),
        FIRE(10),
        BURGLARY(11)
    }

    init {
        // Zero delay; the 3-byte beep payload yields an 8-byte frame.
        initMcuCommand(MCUApplicationPacketFlag.CMD_BUZZER_PLAY_NOTES, rhythm, 0)
    }
}
