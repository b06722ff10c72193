/*
 * Fills the consumer's handler list with application, retro and bootloader handlers that all share
 * the same bus. The base consumer stops at the first handler that returns true, so the order here
 * sets precedence. Current application handlers are tried before their retro counterparts, and
 * bootloader handlers are tried last. extraHandlers from the constructor follow all of these.
 */
package com.mirerio.touchoneframework.mcu.consumer

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.MCUErrorMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.MCUGetFirmwareVersionInfoMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.MCUGetKeypadAddressMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.MCUGetNVMDataInfoMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.MCUGetSerialNumberMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.MCUWatchdogMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.retro.RetroMCUFirmwareVersionInfoMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.retro.RetroMCUGetSerialNumberMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.retro.RetroMCUNVMDataInfoMessageHandler
import com.mirerio.touchoneframework.mcu.handler.application.retro.RetroMCUWatchdogMessageHandler
import com.mirerio.touchoneframework.mcu.handler.bootloader.MCUBLGetDataMessageHandler
import com.mirerio.touchoneframework.mcu.handler.bootloader.MCUBLQueryDeviceMessageHandler
import com.mirerio.touchoneframework.mcu.handler.bootloader.MCUBLQueryExtendedInfoMessageHandler
import com.squareup.otto.Bus

class MessageConsumer(bus: Bus?, extraHandlers: MutableList<MessageHandler>) : BaseMessageConsumer(bus, extraHandlers) {

    /**
     * This runs from the base init before extraHandlers are added, so these handlers are always
     * tried before any that were passed to the constructor.
     */
    override fun addInitialHandlers() {
        super.addInitialHandlers()
        messageHandlers.add(MCUGetSerialNumberMessageHandler(bus))
        messageHandlers.add(MCUGetFirmwareVersionInfoMessageHandler(bus))
        messageHandlers.add(MCUGetKeypadAddressMessageHandler(bus))
        messageHandlers.add(MCUGetNVMDataInfoMessageHandler(bus))
        messageHandlers.add(MCUErrorMessageHandler(bus))
        messageHandlers.add(MCUWatchdogMessageHandler(bus))

        messageHandlers.add(RetroMCUFirmwareVersionInfoMessageHandler(bus))
        messageHandlers.add(RetroMCUGetSerialNumberMessageHandler(bus))
        messageHandlers.add(RetroMCUNVMDataInfoMessageHandler(bus))
        messageHandlers.add(RetroMCUWatchdogMessageHandler(bus))

        messageHandlers.add(MCUBLGetDataMessageHandler(bus))
        messageHandlers.add(MCUBLQueryDeviceMessageHandler(bus))
        messageHandlers.add(MCUBLQueryExtendedInfoMessageHandler(bus))
    }

    /**
     * Appends the retro and bootloader handlers without clearing the list. On a list already
     * filled by addInitialHandlers, this adds second instances of the same types behind the first
     * ones, so to get only this set, clear the list first with removeMessageHandlers.
     */
    override fun addInitialRetroHandlers() {
        super.addInitialRetroHandlers()
        // Here the serial number handler comes before the firmware version handler, the reverse of
        // their order in addInitialHandlers.
        messageHandlers.add(RetroMCUGetSerialNumberMessageHandler(bus))
        messageHandlers.add(RetroMCUFirmwareVersionInfoMessageHandler(bus))
        messageHandlers.add(RetroMCUNVMDataInfoMessageHandler(bus))
        messageHandlers.add(RetroMCUWatchdogMessageHandler(bus))

        messageHandlers.add(MCUBLGetDataMessageHandler(bus))
        messageHandlers.add(MCUBLQueryDeviceMessageHandler(bus))
        messageHandlers.add(MCUBLQueryExtendedInfoMessageHandler(bus))
    }
}
