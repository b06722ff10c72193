/*
 * Gives one entry point per MCU application command. Each one builds its command and passes it to
 * send, which queues it on CommandQueue. Both send overloads read McuManager's bootloader flag,
 * which the query-device handler sets. While the flag is true, the command is dropped with only a
 * log entry, so none of these calls reach the MCU after bootloader mode has been reported. Methods
 * that send several commands queue each one as its own list, in call order. The retro methods
 * mirror the standard ones using the retro command classes.
 */
package com.mirerio.touchoneframework.mcu.macro

import android.util.Log
import com.mirerio.touchoneframework.mcu.McuManager
import com.mirerio.touchoneframework.mcu.command.Command
import com.mirerio.touchoneframework.mcu.command.CommandQueue
import com.mirerio.touchoneframework.mcu.command.application.MCUBuzzerCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUEnterBootloaderCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUFirmwareVersionInfoCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUGetAddressCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUReadSerialNumberCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUResetWatchdogCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUSetAddressCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUSetBuzzerVolumeCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUUnlockSerialNumberCommand
import com.mirerio.touchoneframework.mcu.command.application.MCUWriteSerialNumberCommand
import com.mirerio.touchoneframework.mcu.command.application.retro.RetroMCUEnableBootloaderCommand
import com.mirerio.touchoneframework.mcu.command.application.retro.RetroMCUFirmwareVersionInfoCommand
import com.mirerio.touchoneframework.mcu.command.application.retro.RetroMCUReadSerialNumberCommand
import com.mirerio.touchoneframework.mcu.command.application.retro.RetroMCUUnlockSerialNumberCommand
import com.mirerio.touchoneframework.mcu.command.application.retro.RetroMCUWriteSerialNumberCommand
import com.mirerio.touchoneframework.mcu.command.nvm.MCUReadNvmSlotCommand
import com.mirerio.touchoneframework.mcu.command.nvm.MCUWriteNvmSlotCommand
import com.mirerio.touchoneframework.mcu.command.nvm.retro.RetroMCUReadNvmSlotCommand
import com.mirerio.touchoneframework.mcu.command.nvm.retro.RetroMCUWriteNvmSlotCommand
import com.mirerio.touchoneframework.mcu.command.other.MCUIgnoreNullPacketsCommand
import com.mirerio.touchoneframework.mcu.command.other.MCUUpdateModuleStateToResetCommand
import com.mirerio.touchoneframework.mcu.command.watchdog.MCUDisableWatchdogCommand
import com.mirerio.touchoneframework.mcu.command.watchdog.MCUEnableWatchdogCommand
import com.mirerio.touchoneframework.mcu.command.watchdog.MCUSwitchWatchdogCommand
import com.mirerio.touchoneframework.mcu.command.watchdog.retro.RetroMCUDisableWatchdogCommand
import com.mirerio.touchoneframework.mcu.command.watchdog.retro.RetroMCUEnableWatchdogCommand

object ApplicationMacro: CommandSender {

    fun buzzerBeep() = send(MCUBuzzerCommand.beep())

    fun buzzerBurglary() = send(MCUBuzzerCommand.burglary())

    fun buzzerChime() = send(MCUBuzzerCommand.chime())

    fun buzzerFire() = send(MCUBuzzerCommand.fire())

    fun buzzerSteadyBeep() = send(MCUBuzzerCommand.steady())

    fun buzzerStop() = send(MCUBuzzerCommand.stop())

    /**
     * The timeout is passed to the command unchanged.
     */
    fun disableWatchdog(timeout: Int) = send(MCUDisableWatchdogCommand(timeout))

    fun enableWatchdog() = send(MCUEnableWatchdogCommand())

    /**
     * Queues two identical enter-bootloader commands, one after the other. Each goes through send,
     * so both are dropped if the flag is already set.
     */
    fun enterBootloaderMode() {
        send(MCUEnterBootloaderCommand())
        send(MCUEnterBootloaderCommand())
    }

    fun getAddress() = send(MCUGetAddressCommand())

    fun getFirmwareVersionInfo() = send(MCUFirmwareVersionInfoCommand())

    fun getNvmSlot(slot: Int) = send(MCUReadNvmSlotCommand(slot))

    fun getRetroSerialNumber() = send(RetroMCUReadSerialNumberCommand())

    fun getRetroFirmwareVersionInfo() = send(RetroMCUFirmwareVersionInfoCommand())

    fun getSerialNumber() = send(MCUReadSerialNumberCommand())

    fun resetWatchdog() = send(MCUResetWatchdogCommand())

    fun retroDisableWatchdog(timeout: Int) = send(RetroMCUDisableWatchdogCommand(timeout))

    fun retroEnableWatchdog() = send(RetroMCUEnableWatchdogCommand())

    /**
     * This sends the same command twice, like enterBootloaderMode, but uses the retro command.
     */
    fun retroEnterBootloaderMode() {
        send(RetroMCUEnableBootloaderCommand())
        send(RetroMCUEnableBootloaderCommand())
    }

    fun retroGetNvmSlot(slot: Int) = send(RetroMCUReadNvmSlotCommand(slot))

    fun retroSetNvmSlot(slot: Int, data: ByteArray) = send(RetroMCUWriteNvmSlotCommand(slot, data))

    /**
     * The flag is read when this call is made, not when the queue later sends the command.
     * Commands already queued before bootloader mode is set are not affected by this check.
     */
    override fun send(command: Command) {
        Log.i("ApplicationMacro", "isBLMode: ${McuManager.getInstance().getBootloaderMode()} - ${command.javaClass.simpleName}")
        if (McuManager.getInstance().getBootloaderMode()) {
            Log.e("ApplicationMacro", "The MCU is in BL mode but the app sending App command")
            return
        }

        // The single command is wrapped in a one-element list because CommandQueue.offer takes a
        // list.
        CommandQueue.offer(mutableListOf(command))
    }

    fun setAddress(address: Int) = send(MCUSetAddressCommand(address))

    fun setBuzzerVolume(volume: Int) = send(MCUSetBuzzerVolumeCommand(volume))

    fun setNvmSlot(slot: Int, data: ByteArray) = send(MCUWriteNvmSlotCommand(slot, data))

    /**
     * The unlock is queued first, as its own list, so it reaches the queue ahead of the write.
     */
    fun setRetroSerialNumber(serial: ByteArray) {
        unlockRetroSerialNumber()
        send(RetroMCUWriteSerialNumberCommand(serial))
    }

    /**
     * This uses the same order as the retro method: the unlock is queued before the write.
     */
    fun setSerialNumber(serial: ByteArray) {
        unlockSerialNumber()
        send(MCUWriteSerialNumberCommand(serial))
    }

    fun switchWatchdog(switchOn: Boolean) {
        send(MCUSwitchWatchdogCommand(switchOn))
    }

    fun unlockRetroSerialNumber() = send(RetroMCUUnlockSerialNumberCommand())

    fun unlockSerialNumber() = send(MCUUnlockSerialNumberCommand())

    fun updateModuleStateToReset() {
        send(MCUUpdateModuleStateToResetCommand())
    }

    /**
     * Queues MCUIgnoreNullPacketsCommand with the argument 10. Like every call here, it is dropped
     * in bootloader mode.
     */
    fun forceInit() {
        send(MCUIgnoreNullPacketsCommand(10))
    }

    /**
     * The whole list is queued in one offer, keeping its order. Unlike the single-command
     * overload, nothing is logged when the list is accepted.
     */
    override fun send(commandList: List<Command>) {
        if (McuManager.getInstance().getBootloaderMode()) {
            Log.e("ApplicationMacro", "The MCU is in BL mode but the app sending App command")
            return
        }

        CommandQueue.offer(commandList)
    }
}
