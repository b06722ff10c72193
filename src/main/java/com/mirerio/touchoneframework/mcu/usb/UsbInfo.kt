/*
 * Describes the USB device an UsbCommunicator is connected to: its id, vendor and product ids,
 * manufacturer and product names. An 8D device is one whose manufacturer name starts with "8D";
 * it runs its bootloader when its product name contains "Bootloader" and its application
 * otherwise. UsbInfo.empty (id 0) stands for no device.
 */
package com.mirerio.touchoneframework.mcu.usb

import android.hardware.usb.UsbDevice

class UsbInfo(
    val deviceId: Int,
    val vendorId: Int,
    val productId: Int,
    val manufacturerName: String?,
    val productName: String?
) {
    val isIn8DBootloaderMode: Boolean
        get() = is8DManufacturer() && productName?.contains(BOOTLOADER, ignoreCase = true) == true

    val isIn8DApplicationMode: Boolean
        get() = is8DManufacturer() && !isIn8DBootloaderMode

    fun is8DManufacturer(): Boolean = manufacturerName?.startsWith(MANUFACTURER_8D) == true

    override fun toString(): String {
        return "UsbInfo(id:$deviceId, vid:$vendorId, pid:$productId, manufacturer:$manufacturerName, " +
                "product:$productName)"
    }

    companion object {
        private const val MANUFACTURER_8D = "8D"
        private const val BOOTLOADER = "Bootloader"

        @JvmField
        val empty = UsbInfo(0, 0, 0, null, null)

        /**
         * The id is the one Android gives a device: bus * 1000 + address, read from its name
         * /dev/bus/usb/BBB/DDD; a name of another form falls back to UsbDevice.getDeviceId.
         */
        fun of(device: UsbDevice): UsbInfo {
            val parts = device.deviceName.split('/').takeLast(2).map { it.toIntOrNull() }
            val id = if (parts.size == 2 && parts[0] != null && parts[1] != null) {
                parts[0]!! * 1000 + parts[1]!!
            } else {
                device.deviceId
            }
            return UsbInfo(id, device.vendorId, device.productId, device.manufacturerName, device.productName)
        }
    }
}
