/*
 * Names the marker bytes that tell the MCU which kind of packet follows: MCU data, alarm panel,
 * application or bootloader.
 */
package com.mirerio.touchoneframework.mcu.constant

object MCUFlag {
    // Flags to send to the MCU to indicate the packet type
    const val MCUDataMarker: Byte = 0x00
    const val AlarmPanelMarker: Byte = 0x01
    const val ApplicationMarker: Byte = 0x05
    const val BootloaderMarker: Byte = 0x06
}
