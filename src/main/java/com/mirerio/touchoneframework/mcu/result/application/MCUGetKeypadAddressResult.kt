/*
 * Holds the keypad address reported by the MCU and formats it.
 */
package com.mirerio.touchoneframework.mcu.result.application

class MCUGetKeypadAddressResult(val address: Int) {
    override fun toString(): String {
        return "Keypad address: $address"
    }
}
