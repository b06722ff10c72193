/*
 * Wraps a raw watchdog status byte; the companion defines Int codes 0 to 4, and the byte must be
 * widened to Int before it can be compared with them.
 */
package com.mirerio.touchoneframework.mcu.result.application

class MCUWatchdogResult(val watchdogMessage: Byte) {

    companion object {
        const val WATCHDOG_ENABLED: Int = 0
        const val WATCHDOG_DISABLED: Int = 1
        const val WATCHDOG_GOING_TO_REBOOT: Int = 2
        const val WATCHDOG_REBOOTED: Int = 3
        const val WATCHDOG_FAIL: Int = 4
    }

    override fun toString(): String {
        return "(Watchdog result:$watchdogMessage)"
    }
}
