/*
 * Carries a single connection status that describes the outcome of an MCU connection attempt, and
 * formats it for logging.
 */
package com.mirerio.touchoneframework.mcu.result.application

/**
 * Mcu connection event. Event data has the status of mcu connection i.e. whether connected or not and failure reason as well
 */
class MCUUpdateConnectionEvent(val connectionStatus: ConnectionStatus) {
    /**
     * Besides success and failure, covers conflicts, missing firmware or bootloader, timeouts and
     * an initializing state.
     */
    enum class ConnectionStatus { SUCCESS, FAILURE, CONFLICT, HARDWARE_FAILURE, NO_FIRMWARE, INITIALIZING, NO_BOOTLOADER, TIMEOUT, FIRMWARE_MATCH}
    override fun toString(): String {
        return "(MCUConnectionStatus: $connectionStatus)"
    }
}
