/*
 * Pairs an NVM slot number with the raw bytes read for it.
 */
package com.mirerio.touchoneframework.mcu.result.application

class MCUGetNVMDataInfoResult(val slot: Int, val data: ByteArray) {
    override fun toString(): String {
        return "NVM data info: Slot:$slot, Data:${data.contentToString()}"
    }
}
