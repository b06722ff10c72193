/*
 * Turns the service's usbConnected LiveData into a cold Flow of Booleans. It registers an observer
 * when collection starts and removes it once collection ends.
 */
/*
 * Runs a firmware update of the MCU through its bootloader, with updateFromInputStream starting
 * updateFirmware on an IO coroutine and passing anything thrown to the listener's onFailure. An
 * MCU in application mode is first switched to bootloader mode, and the update waits on
 * getConnectionStatusFlow for it to disconnect and reconnect. It then polls until McuManager
 * reports bootloader mode, erases the app, parses the Intel HEX stream and sends it in 56-byte
 * packets, waiting for the shared CommandQueue to drain. Finally it completes programming, signs
 * the flash, resets the device and waits for it to drop and reappear, reporting every step to the
 * listener in this fixed order.
 */
package com.mirerio.touchoneframework.mcu.firmware.internal

import androidx.lifecycle.Observer
import com.mirerio.touchoneframework.mcu.BaseMcuService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import com.mirerio.touchoneframework.mcu.McuManager
import com.mirerio.touchoneframework.mcu.command.CommandQueue
import com.mirerio.touchoneframework.mcu.firmware.FWUpdateListener
import com.mirerio.touchoneframework.mcu.firmware.FWUpdateTool
import com.mirerio.touchoneframework.mcu.firmware.internal.hexparser.IntelHexFile
import com.mirerio.touchoneframework.mcu.macro.ApplicationMacro
import com.mirerio.touchoneframework.mcu.macro.BootloaderMacro
import java.io.InputStream
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Emits the USB connection state of the given service while the flow is collected.
 */
internal fun getConnectionStatusFlow(mcuService: BaseMcuService): Flow<Boolean> = callbackFlow {
    val observer = Observer<Boolean> { connected -> trySend(connected) }
    // flowOn(Dispatchers.Main) runs this registration on the main thread, which LiveData requires
    // for observeForever.
    mcuService.usbConnected.observeForever(observer)
    awaitClose {
        mcuService.usbConnected.removeObserver(observer)
    }
}.flowOn(Dispatchers.Main)


/**
 * Firmware update tool implementation.
 */
internal class FWUpdateToolImpl(
    private val mcuService: BaseMcuService
) : FWUpdateTool {
    /**
     * A coroutine scope for firmware update.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob()
    )

    /**
     * Update firmware from given input stream.
     *
     * @param inputStream The input stream of firmware file.
     * @param listener The firmware update listener.
     * @throws IllegalStateException
     */
    private suspend fun updateFirmware(
        inputStream: InputStream,
        listener: FWUpdateListener
    ) {
        // Get USB info
        val usbInfo = mcuService.getUsbInfo()

        // Report failure if MCU is not connected
        if (usbInfo.deviceId <= 0) {
            // A deviceId of zero or less counts as no device; this path reports directly and
            // returns, so the catch in updateFromInputStream is not involved.
            listener.onFailure(IllegalStateException("MCU not connected"))
            return
        }

        // Report failure if MCU is in unknown mode
        if (!(usbInfo.isIn8DBootloaderMode || usbInfo.isIn8DApplicationMode)) {
            listener.onFailure(IllegalStateException("MCU is in unknown mode. $usbInfo"))
            return
        }

        // If MCU is in application mode
        if (usbInfo.isIn8DApplicationMode) {

            // Enter bootloader mode
            // MCU will reset and disconnect
            listener.onProgress(0, "Entering bootloader mode")
            // After this command the device resets, which is why the next two steps watch the
            // connection status.
            ApplicationMacro.enterBootloaderMode()

            // Wait until MCU is disconnected
            // (timeout 30s)
            listener.onProgress(0, "Waiting for device to disconnect")
            // A timeout here is caught and only printed, so the update still goes on to wait for
            // reconnection even if no disconnect was seen within 30 seconds.
            try {
                withTimeout(30.seconds) {
                    getConnectionStatusFlow(mcuService).first { connected ->
                        !connected
                    }
                }
            } catch (e: Throwable) {
                // Not fatal here; only logged.
                e.printStackTrace()
            }

            // Wait until MCU is reconnected or
            // throw exception after timeout (30s)
            listener.onProgress(0, "Waiting for device to reconnect")
            try {
                withTimeout(30.seconds) {
                    getConnectionStatusFlow(mcuService).first { connected ->
                        connected
                    }
                }
            } catch (e: Throwable) {
                // Unlike the disconnect wait, a missed reconnect aborts the update; the exception
                // reaches onFailure through updateFromInputStream.
                throw IllegalStateException("MCU not connected", e)
            }
        }

        // Query MCU for bootloader mode
        var numOfQueringMcu = 0
        // The loop checks the McuManager flag before each query, so a device already in bootloader
        // mode is erased without being queried. Otherwise the counter reaches 11 before the break,
        // giving at most 11 queries about 3 seconds apart, roughly 33 seconds.
        var isMcuInBootloaderMode = false
        listener.onProgress(0, "Querying device")
        while (true) {

            // If FW is already in bootloader mode
            if (McuManager.getInstance().bootloaderMode) {
                // Erase current FW
                listener.onProgress(0, "Erasing the MCU app")
                // The 3-second pause after erasing comes before parsing and the first
                // programDevice packet.
                BootloaderMacro.eraseDevice()
                delay(3.seconds)
                isMcuInBootloaderMode = true
                break
            }

            // If FW is not in bootloader mode, keep querying it
            numOfQueringMcu++
            delay(3.seconds)
            BootloaderMacro.queryDevice()

            // Give up after too many queries
            if (numOfQueringMcu > 10) {
                break
            }
        }
        if (!isMcuInBootloaderMode) {
            listener.onFailure(IllegalStateException("MCU is not in bootloader mode"))
            return
        }

        // Parsing input stream
        listener.onProgress(0, "Parsing firmware file")
        // Parsing happens only after the erase; any exception it throws propagates to onFailure.
        val firmwareFile = IntelHexFile.parse(inputStream)

        // Prepare firmware update
        val appStartAddress = 0x1D000000L
        val packetDataLength = 56
        val appEndAddress = 0x36000L

        // Send new FW to MCU
        for (offset in 0..appEndAddress step packetDataLength.toLong()) {
            val address = offset + appStartAddress
            val bytes = firmwareFile.readBytes(address, packetDataLength)
            // The highest address, 0x1D000000 plus 0x36000, fits in a positive Int, so toInt keeps
            // the value.
            BootloaderMacro.programDevice(address.toInt(), bytes)
            // Pause between packets
            delay(20.milliseconds)

            // Update progress
            val progress = ((offset * 100.0) / appEndAddress).toInt()
            // For example, offset 110572 gives 49.99, truncated to 49; the last packet gives 99,
            // so 100 first appears at the finalizing step.
            listener.onProgress(
                progress.coerceAtMost(100),
                "Sending new FW to MCU"
            )
        }

        // Wait for sending commands to finish
        val commandQueueSize = CommandQueue.getSize()
        // commandQueueSize is the backlog when the queue was sampled, so progress is the share
        // drained since then: with 4000 queued and 1000 left, (3000 × 100) / 4000 = 75. If the
        // queue is already empty, the loop never runs.
        while (!CommandQueue.isEmpty()) {
            val progress = (
                    ((commandQueueSize - CommandQueue.getSize()) * 100.0)
                    / commandQueueSize
            ).toInt()
            listener.onProgress(
                progress.coerceAtMost(100),
                "Waiting for sending commands to finish"
            )
            delay(3.seconds)
        }

        // Short pause before finalizing
        delay(500.milliseconds)

        // Confirm finish
        listener.onProgress(100, "Finalizing programming")
        // 0x1D036000 equals appStartAddress plus appEndAddress.
        BootloaderMacro.programComplete(0x1D036000)
        delay(1500.milliseconds)

        // Sign flash
        listener.onProgress(100, "Signing the new MCU app")
        BootloaderMacro.signFlash()
        delay(1500.milliseconds)

        // Reset the MCU to app mode
        listener.onProgress(100, "Resetting MCU")
        BootloaderMacro.resetDevice()
        delay(1500.milliseconds)

        // Wait until MCU is disconnected or
        // throw exception after timeout (30s)
        listener.onProgress(100, "Waiting for device to disconnect")
        // After the reset, a missing disconnect is fatal here, unlike the first disconnect wait.
        try {
            withTimeout(30.seconds) {
                getConnectionStatusFlow(mcuService).first { connected ->
                    !connected
                }
            }
        } catch (e: Throwable) {
            throw IllegalStateException("MCU not disconnected", e)
        }

        // Wait until MCU is reconnected or
        // throw exception after timeout (30s)
        listener.onProgress(100, "Waiting for device to reconnect")
        try {
            withTimeout(30.seconds) {
                getConnectionStatusFlow(mcuService).first { connected ->
                    connected
                }
            }
        } catch (e: Throwable) {
            throw IllegalStateException("MCU not connected", e)
        }

        // OK
        listener.onProgress(100, "Complete")
        // onSuccess is reached only after the device has reconnected following the reset.
        listener.onSuccess()
    }

    /**
     * Update the firmware from given input stream.
     *
     * @param inputStream The input stream of firmware file.
     * @param listener The firmware update listener.
     */
    override fun updateFromInputStream(
        inputStream: InputStream,
        listener: FWUpdateListener
    ) {
        // Start firmware update
        scope.launch(Dispatchers.IO) {
            // Every Throwable, including cancellation, goes to onFailure; listener callbacks run
            // on an IO thread. Each call starts its own coroutine in the SupervisorJob scope.
            try {
                updateFirmware(inputStream, listener)
            } catch (e: Throwable) {
                listener.onFailure(e)
            }
        }
    }
}
