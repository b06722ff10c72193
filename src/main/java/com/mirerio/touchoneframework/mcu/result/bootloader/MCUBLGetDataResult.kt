/*
 * Holds a bootloader data read, made of an address and a copy of the returned bytes.
 */
package com.mirerio.touchoneframework.mcu.result.bootloader

class MCUBLGetDataResult(val address: Long, data: ByteArray){
    /**
     * Copied so that later writes to the caller's array don't change this result.
     */
    val data: ByteArray = data.copyOf()

    override fun toString(): String {
        return "BL get data: Address:$address, data:${this.data.contentToString()}"
    }
}
