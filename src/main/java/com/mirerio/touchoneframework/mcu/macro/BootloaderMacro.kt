/*
 * Wraps each bootloader operation in a single command and enqueues it on the shared CommandQueue,
 * guarded by McuManager's bootloaderMode flag so that bootloader commands are dropped while that
 * flag is false. The device query is the only command let through regardless of the flag.
 * queryDevice also schedules a check that posts a NONE query result if bootloaderMode is still
 * false 1500 ms later. All other operations take effect only once bootloaderMode is true.
 */
package com.mirerio.touchoneframework.mcu.macro

import android.util.Log

import com.mirerio.touchoneframework.mcu.McuManager
import com.mirerio.touchoneframework.mcu.command.Command
import com.mirerio.touchoneframework.mcu.command.CommandQueue
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLEraseDeviceCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLGetDataCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLProgramCompleteCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLProgramDeviceCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLQueryDeviceCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLQueryExtendedInfoCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLResetDeviceCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLSignFlashCommand
import com.mirerio.touchoneframework.mcu.command.bootloader.MCUBLUnlockDeviceConfigCommand
import com.mirerio.touchoneframework.mcu.result.bootloader.MCUBLQueryDeviceResult2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object BootloaderMacro : CommandSender {

    private val TAG = BootloaderMacro::class.simpleName

    fun eraseDevice() {
        send(MCUBLEraseDeviceCommand())
    }

    fun getData(address: Int, length: Int) {
        send(MCUBLGetDataCommand(address, length))
    }

    fun programComplete(address: Int) {
        send(MCUBLProgramCompleteCommand(address))
    }

    fun programDevice(address: Int, data: ByteArray) {
        send(MCUBLProgramDeviceCommand(address, data))
    }

    /**
     * The query passes the mode guard in send; the follow-up coroutine neither waits for nor is
     * cancelled by any reply, so if the flag becomes true within 1500 ms nothing is posted.
     */
    fun queryDevice() {
        send(MCUBLQueryDeviceCommand())

        // If the MCU is still not in bootloader mode after the delay, report an invalid query result
        CoroutineScope(Dispatchers.IO).launch {
            delay(1500)

            if (!McuManager.getInstance().bootloaderMode) {
                McuManager.getInstance().eventBus?.let {
                    Log.i(TAG, "MCUBLQueryDeviceResult.invalid()")
                    // Posting is done from the Main dispatcher; the NONE type with both values 0
                    // is what the log line calls an invalid query result.
                    CoroutineScope(Dispatchers.Main).launch {
                        McuManager.getInstance().eventBus.post(
                            MCUBLQueryDeviceResult2(
                                MCUBLQueryDeviceResult2.QueryDeviceType.NONE,
                                0,
                                0
                            )
                        )
                    }
                }
            }
        }
    }

    fun queryExtendedInfo() {
        send(MCUBLQueryExtendedInfoCommand())
    }

    fun resetDevice() {
        send(MCUBLResetDeviceCommand())
    }

    override fun send(command: Command) {
        Log.i(TAG, "isBLMode: ${McuManager.getInstance().bootloaderMode} - ${command.javaClass.simpleName}")
        // Example: with bootloaderMode false, an MCUBLEraseDeviceCommand is logged and dropped,
        // while an MCUBLQueryDeviceCommand still reaches the queue.
        if (!McuManager.getInstance().bootloaderMode && command !is MCUBLQueryDeviceCommand) {
            Log.e(TAG, "The MCU is in App mode but the app sending BL command")
            return
        }

        // Each single command is wrapped in its own one-element list, so the sender thread handles
        // it as a separate batch.
        CommandQueue.offer(mutableListOf<Command>().apply { add(command) })
    }

    fun signFlash() {
        send(MCUBLSignFlashCommand())
    }

    fun unlockConfig(enable: Boolean) {
        send(MCUBLUnlockDeviceConfigCommand(enable))
    }

    override fun send(commandList: List<Command>) {
        // Unlike the single-command form, the list form has no query exception: any list is
        // dropped while bootloaderMode is false, even one holding only a query command.
        if (!McuManager.getInstance().bootloaderMode) {
            Log.e(TAG, "The MCU is in App mode but the app sending BL command")
            return
        }
        // The list is enqueued as one batch, which the sender writes command by command in order,
        // waiting each command's delay first.
        CommandQueue.offer(commandList)
    }
}
