/*
 * Defines the public entry point for flashing MCU firmware. Callers get an instance from the
 * companion factory, then pass a firmware stream and a listener to updateFromInputStream, and
 * progress and the final outcome come back through that listener.
 */
package com.mirerio.touchoneframework.mcu.firmware

import com.mirerio.touchoneframework.mcu.BaseMcuService
import com.mirerio.touchoneframework.mcu.firmware.internal.FWUpdateToolImpl
import java.io.InputStream

/**
 * API for firmware update.
 * Use this interface (created by [createInstance]) to update the MCU firmware.
 */
interface FWUpdateTool {
    /**
     * Updates the MCU firmware with the data provided from given [InputStream].
     * @param inputStream an [InputStream] holding the new firmware file to be flashed.
     * @param fwUpdateListener a [FWUpdateListener] to be notified of update progress and failures.
     */
    fun updateFromInputStream(inputStream: InputStream, fwUpdateListener: FWUpdateListener)

    companion object {
        /**
         * This creates an Instance of a [FWUpdateTool] that works on a [BaseMcuService].
         * @param mcuService the MCUService to use.
         */
        fun createInstance(mcuService: BaseMcuService): FWUpdateTool {
            // Callers only ever see the interface type, while the concrete implementation stays
            // internal to the module.
            return FWUpdateToolImpl(mcuService)
        }
    }
}
