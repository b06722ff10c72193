/*
 * Connects to the MCU through Android's USB host API. open registers for attach, detach and
 * permission broadcasts and connects to a device already attached with the vendor and product id
 * given; connecting asks for permission when it is missing, opens the device, claims the first
 * interface that has an IN and an OUT endpoint, and prepares a UsbRequest on the IN endpoint.
 * hyperWrite sends one transfer on the OUT endpoint; hyperRead queues the request for one packet
 * and waits for it (up to the read timeout). Every connect and disconnect is reported to the
 * ConnectionChangedListener on the main thread. close unregisters and releases the device.
 */
package com.mirerio.touchoneframework.mcu.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

class UsbCommunicator(
    context: Context,
    private val packageName: String,
    private val vendorId: Int,
    private val productId: Int
) {
    interface ConnectionChangedListener {
        fun onChanged(connected: Boolean)
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val mainHandler = Handler(Looper.getMainLooper())
    private val permissionAction = "$packageName.USB_PERMISSION"
    private var listener: ConnectionChangedListener? = null
    private var readTimeoutMs = 1000
    private var writeTimeoutMs = 256
    private var registered = false
    private val readLock = Any()
    private val writeLock = Any()

    @Volatile private var device: UsbDevice? = null
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var usbInterface: UsbInterface? = null
    @Volatile private var inEndpoint: UsbEndpoint? = null
    @Volatile private var outEndpoint: UsbEndpoint? = null
    @Volatile private var inRequest: UsbRequest? = null
    @Volatile private var packetSize = DEFAULT_PACKET_SIZE

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val usbDevice: UsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) ?: return
            if (!matches(usbDevice)) return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> connect(context, usbDevice)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    disconnect()
                    notifyChanged(false)
                }
                permissionAction -> {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        connect(context, usbDevice)
                    } else {
                        Log.w(TAG, "USB permission denied for ${usbDevice.deviceName}")
                    }
                }
            }
        }
    }

    val usbInfo: UsbInfo
        get() = device?.let { UsbInfo.of(it) } ?: UsbInfo.empty

    fun setListener(listener: ConnectionChangedListener?) {
        this.listener = listener
    }

    fun setTransferTimeout(read: Int, write: Int) {
        readTimeoutMs = read
        writeTimeoutMs = write
    }

    @Synchronized
    fun open(context: Context) {
        if (!registered) {
            val filter = IntentFilter().apply {
                addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
                addAction(permissionAction)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            registered = true
        }
        usbManager.deviceList.values.firstOrNull { matches(it) }?.let { connect(context, it) }
    }

    @Synchronized
    fun close(context: Context) {
        if (registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
        disconnect()
    }

    fun ready(): Boolean = connection != null && inEndpoint != null && outEndpoint != null

    fun readReady(): Boolean = ready() && inRequest != null

    fun writeReady(): Boolean = ready() && outEndpoint != null

    /** The IN endpoint's packet size, which is the length of one read. */
    fun size(): Int = packetSize

    /**
     * Reads one packet into buffer and returns its length, or 0 when nothing came within the read
     * timeout or the device is gone.
     */
    fun hyperRead(buffer: ByteArray): Int = synchronized(readLock) {
        val request = inRequest ?: return 0
        val conn = connection ?: return 0
        val byteBuffer = ByteBuffer.wrap(buffer)
        if (!request.queue(byteBuffer)) return 0
        try {
            if (conn.requestWait(readTimeoutMs.toLong()) !== request) return 0
        } catch (e: TimeoutException) {
            request.cancel()
            return 0
        }
        return byteBuffer.position()
    }

    /** Writes buffer in one transfer and returns the bytes written, or -1. */
    fun hyperWrite(buffer: ByteArray): Int = synchronized(writeLock) {
        val conn = connection ?: return -1
        val endpoint = outEndpoint ?: return -1
        return conn.bulkTransfer(endpoint, buffer, buffer.size, writeTimeoutMs)
    }

    private fun matches(usbDevice: UsbDevice) =
        usbDevice.vendorId == vendorId && usbDevice.productId == productId

    @Synchronized
    private fun connect(context: Context, usbDevice: UsbDevice) {
        if (connection != null) return
        if (!usbManager.hasPermission(usbDevice)) {
            val intent = Intent(permissionAction).setPackage(packageName)
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(context, 0, intent, flags))
            return
        }
        val conn = usbManager.openDevice(usbDevice) ?: return
        for (i in 0 until usbDevice.interfaceCount) {
            val intf = usbDevice.getInterface(i)
            var input: UsbEndpoint? = null
            var output: UsbEndpoint? = null
            for (e in 0 until intf.endpointCount) {
                val endpoint = intf.getEndpoint(e)
                if (endpoint.direction == UsbConstants.USB_DIR_IN) input = input ?: endpoint
                else output = output ?: endpoint
            }
            if (input == null || output == null || !conn.claimInterface(intf, true)) continue
            val request = UsbRequest()
            if (!request.initialize(conn, input)) {
                conn.releaseInterface(intf)
                continue
            }
            packetSize = input.maxPacketSize
            usbInterface = intf
            inRequest = request
            inEndpoint = input
            outEndpoint = output
            device = usbDevice
            connection = conn
            Log.d(TAG, "Connected to ${UsbInfo.of(usbDevice)}")
            notifyChanged(true)
            return
        }
        conn.close()
        Log.w(TAG, "No usable interface on ${usbDevice.deviceName}")
    }

    @Synchronized
    private fun disconnect() {
        val conn = connection ?: return
        connection = null
        inEndpoint = null
        outEndpoint = null
        device = null
        // Closing the request wakes a reader blocked in hyperRead.
        inRequest?.close()
        inRequest = null
        usbInterface?.let { conn.releaseInterface(it) }
        usbInterface = null
        conn.close()
    }

    private fun notifyChanged(connected: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener?.onChanged(connected)
        } else {
            mainHandler.post { listener?.onChanged(connected) }
        }
    }

    companion object {
        private val TAG = UsbCommunicator::class.simpleName
        private const val DEFAULT_PACKET_SIZE = 64
    }
}
