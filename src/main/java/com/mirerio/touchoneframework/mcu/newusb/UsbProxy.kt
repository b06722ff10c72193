/*
 * Contract for routing one raw received USB buffer to its consumers.
 */
package com.mirerio.touchoneframework.mcu.newusb

interface UsbProxy {
    @Throws(CloneNotSupportedException::class)
    fun proxy(buffer: ByteArray)
}
