package com.mirerio.touchoneframework.mcu.firmware

/**
 * Listener for any updates while executing a firmware update.
 */
interface FWUpdateListener {
    /**
     * This allows to publish firmware update progress to client code.
     * @param progress the percentage value of the firmware update.
     * @param message a human-readable message
     */
    fun onProgress(progress: Int, message: String)

    /**
     * Will be called when the firmware update has been finished successfully.
     */
    fun onSuccess()

    /**
     * Will be called when the firmware update has finished with an error.
     * @param throwable the top-level error why the firmware update failed.
     */
    fun onFailure(throwable: Throwable)
}
