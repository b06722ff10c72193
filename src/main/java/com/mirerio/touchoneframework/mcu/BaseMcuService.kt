/*
 * Runs an Android service that carries MCU messages over USB. setPackage always builds a fresh
 * MessageConsumer, and only for this app's own package does it stop any session, create a
 * UsbCommunicator and call start. start launches McuServiceThread, which loads the firmware and
 * then polls the communicator, creating a new USB receiver whenever readiness flips and creating
 * the sender once. setActualMCUVersion swaps the handler sets when the reported major version
 * changes. The ID and timeout setters only take effect at the next setPackage, while the delays
 * are read on every loop pass.
 */
package com.mirerio.touchoneframework.mcu

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.mirerio.touchoneframework.mcu.consumer.MessageConsumer
import com.mirerio.touchoneframework.mcu.firmware.MCUFirmware
import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.mirerio.touchoneframework.mcu.newusb.UsbReceiver2
import com.mirerio.touchoneframework.mcu.newusb.UsbSender2
import com.mirerio.touchoneframework.mcu.usb.UsbCommunicator
import com.mirerio.touchoneframework.mcu.usb.UsbInfo
import com.squareup.otto.Bus

/**
 * SimpleService class to aggregate MCU message management
 */
@SuppressLint("Registered")
open class BaseMcuService : Service(), UsbCommunicator.ConnectionChangedListener {
    /**
     * The loop replaces this on each readiness change, and setActualMCUVersion forwards the major
     * version to whichever instance is current.
     */
    var usbReader: UsbReceiver2? = null
    /**
     * The loop only idles while this is null, so setEventBus must run before any USB work happens.
     */
    var bus: Bus? = null

    /**
     * Rebuilt on every setPackage call, and changeMessageHandlers resets its handlers.
     */
    var messageConsumer: MessageConsumer? = null
    var usbCommunicator: UsbCommunicator? = null

    /**
     * Set on the service thread after the firmware has loaded and stays 0 until then.
     */
    var serviceStartTimestamp: Long = 0

    // Components
    private var serviceThread: McuServiceThread? = null
    /**
     * Created once and kept across readiness changes, then cleared when the loop ends so the next
     * thread builds a new one.
     */
    var usbSender: UsbSender2? = null
    /**
     * Stays null until the service thread loads it, and getBuiltInFirmwareVersion reports that as
     * no built-in firmware.
     */
    var mcuFirmware: MCUFirmware? = null


    /**
     * These IDs and the two timeouts below are read only when setPackage builds a UsbCommunicator.
     */
    var productID = DEFAULT_PRODUCT_ID
    var vendorID = DEFAULT_VENDOR_ID
    var readTimeoutMs = DEFAULT_READ_TIMEOUT_MS
    var writeTimeoutMs = DEFAULT_WRITE_TIMEOUT_MS

    /**
     * waitDelayMs is the sleep while both bus and communicator exist and idleDelayMs the sleep
     * otherwise, so changes apply on the next iteration.
     */
    var waitDelayMs = DEFAULT_WAIT_DELAY_MS
    var idleDelayMs = DEFAULT_IDLE_DELAY_MS

    var mcuFirmwareFile = DEFAULT_MCU_FW_FILE
    var mcuFirmwareVersion = DEFAULT_MCU_FW_VERSION_FILE
    /**
     * This is the assumed major version until one is reported, so a first report of 2 swaps no
     * handlers.
     */
    var mcuMajorVersion = GENERIC_MAJOR_VERSION
    var mcuMinorVersion = 0
    var mcuRevision = 0


    /**
     * Subclasses fill this through addExtraMessageHandlers, and it is cleared before each call.
     */
    val extraMessageHandlers = mutableListOf<MessageHandler>()

    /**
     * Livedata to be used for communication between the usb connection and the activity.
     */
    val usbConnected: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Hook for subclasses to append to extraMessageHandlers, called before a consumer is built and
     * again when handlers are reset for a new major version.
     */
    open fun addExtraMessageHandlers() {}

    /**
     * Major 2 or 3 installs the standard initial handlers and major 1 the retro set, each followed
     * by the extras, while any other value leaves the handlers untouched; for example, going from
     * 2 to 1 removes every handler and installs the retro ones.
     */
    private fun changeMessageHandlers(mcuMajorVersion: Int) {
        when (mcuMajorVersion) {
            2, 3 -> {
                messageConsumer?.removeMessageHandlers()
                messageConsumer?.addInitialHandlers()
                extraMessageHandlers.clear()
                addExtraMessageHandlers()
                messageConsumer?.addExtraHandlers(extraMessageHandlers)
            }
            1 -> {
                messageConsumer?.removeMessageHandlers()
                messageConsumer?.addInitialRetroHandlers()
                extraMessageHandlers.clear()
                addExtraMessageHandlers()
                messageConsumer?.addExtraHandlers(extraMessageHandlers)
            }
        }
    }

    /**
     * Clearing and then calling the hook means a rebuilt consumer starts from the subclass's
     * current handler list.
     */
    private fun createMessageConsumer(): MessageConsumer {
        extraMessageHandlers.clear()
        addExtraMessageHandlers()
        return MessageConsumer(bus, extraMessageHandlers)
    }

    private fun setupUsbReceiversVersion(mcuMajorVersion: Int) {
        usbReader?.setMcuVersion(mcuMajorVersion)
    }

    private fun startMessageConsumer() {
        messageConsumer = createMessageConsumer()
    }


    /**
     * Gives, for example, "2.5.1" for major 2, minor 5, revision 1, or a fixed text before the
     * thread has loaded the firmware.
     */
    fun getBuiltInFirmwareVersion(): String {
        return mcuFirmware?.let {
            "${it.major}.${it.minor}.${it.revision}"
        } ?: "No built-in firmware"
    }

    val loadedFirmware: MCUFirmware?
        get() = mcuFirmware


    /**
     * Falls back to UsbInfo.empty until setPackage has created a communicator.
     */
    fun getUsbInfo(): UsbInfo {
        return usbCommunicator?.usbInfo ?: UsbInfo.empty
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * UsbCommunicator calls this on connection changes, and a new connection clears bootloader
     * mode before observers see it; assigning LiveData.value is only allowed on the main thread.
     */
    override fun onChanged(connected: Boolean) {
        if (connected) {
            McuManager.getInstance().setBootloaderMode(false)
        }
        usbConnected.value = connected
    }

    /**
     * A null intent comes from a sticky restart after the process was killed, so the service stops
     * instead of running unconfigured.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Unregistering from the bus here is balanced by the register call in start.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        if (bus != null) {
            bus!!.unregister(this)
        }
        return super.onUnbind(intent)
    }

    /**
     * The call is ignored unless the device passes the manufacturer check, and handlers and
     * receiver change only when the major version differs: 2.0.0 to 3.0.0 swaps them, but 3.1.0 to
     * 3.2.0 only stores the new numbers.
     */
    fun setActualMCUVersion(major: Int, minor: Int, revision: Int) {
        if (getUsbInfo().is8DManufacturer()) {
            val majorVersionChanged = !(mcuMajorVersion == major)
            mcuMajorVersion = major
            mcuMinorVersion = minor
            mcuRevision = revision
            if (majorVersionChanged) {
                changeMessageHandlers(mcuMajorVersion)
                setupUsbReceiversVersion(mcuMajorVersion)
            }
        }
    }

    /**
     * Also passes the bus to McuManager so both use the same instance.
     */
    fun setEventBus(bus: Bus) {
        this.bus = bus
        McuManager.getInstance().setEventBus(bus)
    }

    /**
     * The consumer is rebuilt in every case, and a null name or another package returns right
     * after; for this app's package, matched ignoring case, the current session and its consumer
     * are stopped first.
     */
    fun setPackage(packageName: String?) {
        val pkgName = this.applicationContext.packageName
        if (packageName == null || !packageName.equals(pkgName, ignoreCase = true)) {
            startMessageConsumer()
            return
        }

        // Stop current session
        stop()
        startMessageConsumer()

        // Uses the IDs and timeouts set before this call, since stop has already closed any
        // earlier communicator.
        usbCommunicator = UsbCommunicator(applicationContext, pkgName, vendorID, productID)
        usbCommunicator!!.setListener(this)
        usbCommunicator!!.setTransferTimeout(readTimeoutMs, writeTimeoutMs)

        this.start()
    }

    fun setProductID(pid: Int, vid: Int) {
        productID = pid
        vendorID = vid
    }

    fun setUsbIdleDelayMs(delay: Long) {
        idleDelayMs = delay
    }

    fun setUsbTimeout(read: Int, write: Int) {
        readTimeoutMs = read
        writeTimeoutMs = write
    }

    fun setUsbWaitDelayMs(delay: Long) {
        waitDelayMs = delay
    }

    /**
     * Synchronized with stop, and it throws if a thread already exists, so stop must run between
     * starts, as setPackage ensures.
     */
    @Synchronized
    fun start() {
        if (bus != null) bus!!.register(this)
        Log.d(TAG, "Starting service")
        messageConsumer?.start()
        if (serviceThread != null) {
            throw IllegalStateException("Server already started, cannot start twice")
        }

        serviceThread = McuServiceThread()
        serviceThread!!.name = "McuServerThread"
        serviceThread!!.start()

        // The port opens after the thread starts, and the loop sees ready() turn true and then
        // creates the receiver.
        usbCommunicator?.open(applicationContext)

    }

    /**
     * The consumer is terminated and USB closed before the thread is joined, and joining lets the
     * loop stop the reader and sender before this returns.
     */
    @Synchronized
    fun stop() {
        Log.d(TAG, "Stopping MCUSimpleService")

        if (messageConsumer != null) messageConsumer!!.terminate()

        if (usbCommunicator != null) {
            usbCommunicator!!.close(applicationContext)
        }

        if (serviceThread != null) {
            // The flag ends the loop at its next check, and the interrupt wakes the thread from
            // sleep, where the resulting InterruptedException also sets the flag.
            serviceThread!!.stopRequested = true
            serviceThread!!.interrupt()
            try {
                // Wait until the server thread is terminated
                serviceThread!!.join()
            } catch (ignore: InterruptedException) {
                // Restores the calling thread's interrupt status.
                Thread.currentThread().interrupt()
            }
            Log.d(TAG, "Terminating")
        }
        // Clearing the reference lets a later start create a new thread.
        serviceThread = null
    }

    inner class McuServiceThread : Thread() {
        /**
         * Volatile because stop writes it from another thread.
         */
        @Volatile
        var stopRequested: Boolean = false


        init {
            Log.d(TAG, "Server thread created")
        }

        /**
         * Both directions of a readiness change stop the current UsbReceiver2 and start a new one,
         * while a sender is made only if none exists; with ready values false, true, true, only the
         * second pass creates a receiver and the sender.
         */
        fun runCommunicationLoop() {
            Log.d(TAG, "BL: Starting communication Service")
            var ready = false
            var previousState = false

            while (!stopRequested) {
                try {
                    if (bus != null && usbCommunicator != null) {
                        Thread.sleep(waitDelayMs)
                        ready = usbCommunicator?.ready() == true
                        if (ready != previousState) {
                            // Connection state changed: restart the readers
                            usbReader?.stop()
                            usbReader = UsbReceiver2(usbCommunicator!!, messageConsumer, "Receiver1")
                            usbReader!!.start()
                            if (usbSender == null){
                                usbSender = UsbSender2(usbCommunicator!!)
                                usbSender!!.start()
                            }
                        }
                        previousState = ready
                    } else {
                        Thread.sleep(idleDelayMs)
                        Log.d(TAG, "BL: Waiting for event bus and usb communicator")
                    }
                } catch (e: InterruptedException) {
                    // An interrupt from stop ends the loop at the next check.
                    stopRequested = true
                }
            }
            Log.d(TAG, "BL: Terminating communication Service")
            // Dropping the sender makes the next thread's loop create a new one.
            usbReader?.stop()
            usbSender?.stop()
            usbSender = null
        }

        override fun run() {
            Log.d(TAG, "Server thread started")
            Log.d(TAG, "loading MCU firmware from disk  -> START")
            // The firmware is read before polling starts, so connection handling waits until it
            // has loaded.
            mcuFirmware = MCUFirmware(applicationContext, mcuFirmwareFile, mcuFirmwareVersion)
            Log.d(TAG, "loading MCU firmware from disk  --> END")

            serviceStartTimestamp = SystemClock.elapsedRealtime()

            // Runtime exceptions and errors are logged and rethrown, so they still end the thread.
            try {
                runCommunicationLoop()
            } catch (e: RuntimeException) {
                Log.d(TAG, "Unexpected exception found while running the server", e)
                throw e
            } catch (e: Error) {
                Log.d(TAG, "Unexpected error round in the server thread", e)
                throw e
            } finally {
                Log.d(TAG, "Server thread finished")
            }
        }
    }

    /**
     * onBind returns this, and local clients read service from it to call this instance directly.
     */
    inner class LocalBinder : Binder() {
        val service: BaseMcuService
            get() = this@BaseMcuService
    }

    val binder: IBinder = LocalBinder()

    companion object {
        val TAG: String? = BaseMcuService::class.simpleName

        // These defaults apply until setProductID or setUsbTimeout replaces them.
        private const val DEFAULT_PRODUCT_ID = 43981
        private const val DEFAULT_VENDOR_ID = 4660
        private const val DEFAULT_READ_TIMEOUT_MS = 1000
        private const val DEFAULT_WRITE_TIMEOUT_MS = 256

        private const val DEFAULT_IDLE_DELAY_MS = 1000L
        private const val DEFAULT_WAIT_DELAY_MS = 50L
        private const val DEFAULT_MCU_FW_VERSION_FILE = "mcufirmware.txt"
        private const val DEFAULT_MCU_FW_FILE = "mcufirmware.hex"

        // Starting value of mcuMajorVersion, which uses the standard handler set for major 2 or 3.
        private const val GENERIC_MAJOR_VERSION = 2
    }
}
