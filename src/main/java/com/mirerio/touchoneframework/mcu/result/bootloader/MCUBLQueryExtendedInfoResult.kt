/*
 * Holds extended bootloader info, made of bootloader and application major/minor versions plus
 * signature address, signature value and erase page size.
 */
package com.mirerio.touchoneframework.mcu.result.bootloader

class MCUBLQueryExtendedInfoResult(
    val bootloaderVersionMajor: Int,
    val bootloaderVersionMinor: Int,
    val applicationVersionMajor: Int,
    val applicationVersionMinor: Int,
    var signatureAddress: Long,
    var signatureValue: Int,
    var erasePageSize: Long
) {
    /**
     * The signature and page size fields are mutable, so this string always reflects their current
     * values.
     */
    override fun toString(): String {
        return "(BL extended info. BLVer:$bootloaderVersionMajor.$bootloaderVersionMinor, " +
                "AppVer:$applicationVersionMajor.$applicationVersionMinor, SignAddr:$signatureAddress, SignVal:$signatureValue, ErasePageSize:$erasePageSize)"
    }
}
