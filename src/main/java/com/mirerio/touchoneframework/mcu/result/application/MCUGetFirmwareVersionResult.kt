/*
 * Holds the bootloader, firmware and hardware version numbers returned by a firmware version
 * query, together with a success flag, and formats them as dotted version strings.
 */
package com.mirerio.touchoneframework.mcu.result.application

class MCUGetFirmwareVersionResult(
    val success: Boolean,
    val bootloaderVersionMajor: Int,
    val bootloaderVersionMinor: Int,
    val bootloaderRevision: Int,
    val firmwareVersionMajor: Int,
    val firmwareVersionMinor: Int,
    val firmwareRevision: Int,
    val hardwareRevision: Int,
    val hardwareVersion: Int
) {

    /**
     * Hardware prints version before revision, so hardwareVersion 2 with hardwareRevision 1 gives
     * HWVer:2.1.
     */
    override fun toString(): String {
        return "(FirmwareInfo:$success, BLVer:$bootloaderVersionMajor.$bootloaderVersionMinor.$bootloaderRevision, " +
                "FWVer:$firmwareVersionMajor.$firmwareVersionMinor.$firmwareRevision, HWVer:$hardwareVersion.$hardwareRevision)"
    }
}
