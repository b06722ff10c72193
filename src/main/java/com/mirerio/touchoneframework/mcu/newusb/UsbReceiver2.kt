/*
 * Runs a background thread that polls a UsbCommunicator, reads into one reused buffer sized by the
 * communicator, and hands each non-empty read to proxy. proxy extracts one message from the buffer
 * according to the MCU protocol version set through setMcuVersion. Version 1 uses fixed framing
 * offsets, while versions 2 and 3 use an ID byte and a size byte. Each recognised message goes to
 * the optional MessageConsumer. start must be called once after construction; stop sets the
 * terminate flag, interrupts the thread and waits for it to end.
 */
package com.mirerio.touchoneframework.mcu.newusb

import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import com.mirerio.touchoneframework.mcu.consumer.MessageConsumer
import com.mirerio.touchoneframework.mcu.usb.UsbCommunicator

import java.lang.Thread.sleep

/**
 * Receiver needs to proxy/distribute the messages to the responsible listeners
 */
class UsbReceiver2(
    private var usbCommunicator: UsbCommunicator,
    private val messageConsumer: MessageConsumer?,
    tagName: String = ""
): UsbProxy {
    private var tagName: String = TAG!!
    @Volatile
    private var terminateFlag = false
    private val thread: Thread

    private var currentSequence = 0
    private var previousSequence = 0

    /**
     * Stays 0 until setMcuVersion is called; any value other than 1, 2 or 3 makes proxy try both
     * parsers.
     */
    private var mcuVersion = 0

    init {
        if (!TextUtils.isEmpty(tagName)) {
            this.tagName = tagName
        }
        // tagName must be settled before this call, because the thread takes it as its name and
        // uses it in its log lines.
        thread = initThread()
    }

    private fun initThread(): Thread {
        val thread = Thread {
            Log.d(tagName, "BL: Receive Thread Started" )
            // proxy receives the whole array rather than the bytesRead count, so the parsers rely
            // on the length fields inside the message.
            val buffer = ByteArray(usbCommunicator.size())
            var connectionInterrupted = false
            while (!terminateFlag) {
                try {
                    if (usbCommunicator.readReady()) {
                        // readTime is taken just before hyperRead, so the check measures how long
                        // this one read blocked; a read returning 0 after 16000 ms exceeds the
                        // 15000 ms limit.
                        val readTime = elapsedRealTime
                        val bytesRead = usbCommunicator.hyperRead(buffer)
                        if (bytesRead > 0) {
                            proxy(buffer)
                            connectionInterrupted = false
                        } else {
                            // Report the timeout only once until the next successful read
                            if(!connectionInterrupted && elapsedRealTime - readTime > READ_TIME_TIMEOUT_MS) {
                                processConnectTimeOut()
                                connectionInterrupted = true
                            } else {
                                // Reads that return nothing within the limit pause 3 ms before
                                // polling again.
                                sleep(READ_NOTHING_INTERVAL_MS)
                            }
                        }
                    } else {
                        Log.d(tagName, "BL: Receiver USB COMMUNICATION NOT READY")
                        sleep(IDLE_DELAY)
                    }
                } catch (e: Exception) {
                    Log.d(tagName, "BL: Receive Thread Interrupted - terminating")
                    break
                }
            }
            Log.d(tagName, "BL: Receive Thread Finished" )
        }
        thread.name = tagName
        return thread
    }

    /**
     * Byte 0 is never forwarded and byte 1 is the type; for types 0x00, 0x01 and 0x06 the length
     * sits at byte 3, so buffer[3] = 2 gives lastIndex 6 and forwards bytes 1 to 6. Buffers under
     * 5 bytes, unknown types, or lengths running past the buffer return false.
     */
    private fun proxyVersion1MCU(buffer: ByteArray): Boolean {
        var ret = false

        if (buffer.size < 5) {
            return ret
        }

        val type = buffer[1].toInt() and 0xFF
        if (type == 0x01 || type == 0x06 || type == 0x00) {
            val lastIndex = 4 + buffer[3].toUByte().toInt()
            // The copy loop includes lastIndex, so lastIndex must be strictly below the buffer
            // size.
            if (lastIndex >= buffer.size) {
                return ret
            }
            val messageListBootloader = java.util.ArrayList<Byte>()
            // create message array
            for (i in 1..lastIndex) {
                messageListBootloader.add(buffer[i])
            }
            val message = messageListBootloader.toByteArray()
            messageConsumer?.consume(message)
            ret = true
        } else if (type == 0x05) {
            if (buffer[2] == ((0xe4).toByte())) {
                // is Trace (debug) data
                val lastIndex = 5 + buffer[4].toUByte().toInt()
                if (lastIndex >= buffer.size) {
                    return ret
                }
                val messageListTrace = java.util.ArrayList<Byte>()
                for (i in 1..lastIndex) messageListTrace.add(buffer[i])
                val messageTrace = messageListTrace.toByteArray()
                messageConsumer?.consume(messageTrace)
            } else {
                // is an error msg
                val lastIndex = 4 + buffer[3].toUByte().toInt()
                if (lastIndex >= buffer.size) {
                    return ret
                }
                val messageListError = java.util.ArrayList<Byte>()
                for (i in 1..lastIndex) messageListError.add(buffer[i])
                val messageError = messageListError.toByteArray()
                messageConsumer?.consume(messageError)
            }
            ret = true
        }

        return ret
    }

    @Throws(CloneNotSupportedException::class)
    private fun proxyVersion2x3xMCU(buffer: ByteArray): Boolean {
        var ret = false

        if(buffer.size < 4){
            return ret
        }

        val messageIdIndex = 0
        val messageSizeIndex = 1

        val messageId = buffer.get(messageIdIndex).toInt().and(0x00FF)
        val messageSize = buffer.get(messageSizeIndex).toInt().and(0x00FF)

        // messageId was masked to 0..255; converting back to Byte lets it match the byte literals
        // below.
        when (messageId.toByte()) {
            0x01.toByte() -> {
                // Boot Loader response
                if (messageSize + 2 > buffer.size) {
                    return ret
                }
                val messageListBootloader =
                    buffer.toMutableList().subList(0, messageSize + 2).toByteArray()
                messageConsumer?.consume(messageListBootloader)
                ret = true
            }

            0x05.toByte() -> {
                // error message
                val messageListError = buffer.toMutableList().toByteArray()
                messageConsumer?.consume(messageListError)
                ret = true
            }

            0x06.toByte() -> {
                // notify message
                val messageListNotify = buffer.toMutableList().toByteArray()
                messageConsumer?.consume(messageListNotify)
                ret = true
            }

            0x00.toByte() -> {
                // Application's own message
                // Drop the first byte
                val messageListApplication = ByteArray(buffer.size - 1)
                // A 64-byte buffer yields a 63-byte message starting at the original byte 1.
                System.arraycopy(buffer, 1, messageListApplication, 0, buffer.size - 1)
                messageConsumer?.consume(messageListApplication)
                ret = true
            }
        }

        return ret
    }

    val elapsedRealTime: Long
        get() = SystemClock.elapsedRealtime()

    /**
     * In this function, we will check the message flow from MCU, and
     * distribute it one message at a time
     * @param buffer MCU message buffer
     */
    @Throws(CloneNotSupportedException::class)
    override fun proxy(buffer: ByteArray) {
        // With the version unset, the 2/3 parser runs first and accepts any buffer of at least 4
        // bytes whose first byte is 0x00, 0x05 or 0x06, so the version 1 parser only sees buffers
        // it rejects.
        when (mcuVersion) {
            1 -> {
                if (!proxyVersion1MCU(buffer)) {
                    Log.e(tagName, "BL: Detected Unknown MCU ver.1 message, seq=" + (buffer[0].toInt() and 0xff))
                }
            }

            2, 3 -> {
                if (!proxyVersion2x3xMCU(buffer)) {
                    Log.e(tagName, "BL: Detected Unknown MCU ver.2 or ver.3 message, seq=" + (buffer[2].toInt() and 0xff))
                }
            }

            else -> {
                if (!(proxyVersion2x3xMCU(buffer) || proxyVersion1MCU(buffer))) {
                    Log.e(tagName, "BL: Detected Unknown message")
                }
            }
        }
    }

    fun setMcuVersion(mcuVersion: Int) {
        // Selects the parser that proxy uses for later buffers.
        this.mcuVersion = mcuVersion
    }

    fun start() {
        // The thread object is created once in init, so calling start a second time, or again
        // after stop, throws IllegalThreadStateException.
        thread.start()
    }

    fun stop() {
        // The flag ends the loop at its next check, interrupt wakes the thread from sleep, and
        // join blocks the caller until the thread has finished, including any read still in
        // progress.
        terminateFlag = true
        thread.interrupt()
        try {
            thread.join()
        } catch (e: InterruptedException) {
            Log.d(tagName, "BL: Receive thread stopping interrupted")
            e.printStackTrace()
        }
    }

    fun processConnectTimeOut() {
    }

    companion object {
        private val TAG = UsbReceiver2::class.simpleName
        private const val IDLE_DELAY = 1000L // USB interface is not yet usable (e.g. plugged)
        private const val READ_NOTHING_INTERVAL_MS = 3L
        private const val READ_TIME_TIMEOUT_MS = 15000
    }
}
