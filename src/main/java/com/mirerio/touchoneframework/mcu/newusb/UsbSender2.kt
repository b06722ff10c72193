/*
 * Runs a background thread that takes command batches from the shared CommandQueue whenever the
 * UsbCommunicator is ready to write, and sends each command's bytes in order. Each command first
 * waits its own delay, then its write is tried up to three times until the full buffer is reported
 * written. An empty queue is polled again every 20 ms, and a port that is not writable is retried
 * after one second. start launches the thread once; stop flags termination, then interrupts and
 * joins it.
 */
package com.mirerio.touchoneframework.mcu.newusb

import android.util.Log

import com.mirerio.touchoneframework.mcu.command.CommandQueue
import com.mirerio.touchoneframework.mcu.usb.UsbCommunicator

import java.lang.Thread.sleep

import codec.HexUtils

/**
 * Sender polls the command queue and sends the messages
 * according to each command's delay time.
 */
class UsbSender2(private val usbCommunicator: UsbCommunicator) {
    @Volatile
    private var terminateRequested = false
    private val thread: Thread

    init {
        Log.d(TAG, "Creating USB Sender")
        thread = createSenderThread()
    }

    private fun createSenderThread(): Thread {
        val thread = Thread {
            Log.d(TAG, "Sender Thread Started")
            while (!terminateRequested) {
                try {
                    if (usbCommunicator.writeReady()) {
                        val commands = CommandQueue.poll()
                        // A null or empty batch counts as nothing to send and leads to the 20 ms
                        // wait.
                        if (commands != null && commands.isNotEmpty()) {
                            for (command in commands) {
                                // Thread sleep based on command delay
                                sleep(command.delay().toLong())

                                val buffer = command.get()
                                // Commands whose bytes are null or empty still cost their delay
                                // but are never written.
                                if (buffer != null && buffer.isNotEmpty()) {

                                    var bytesWritten: Int
                                    var retryCount = 0

                                    do {
                                        bytesWritten = usbCommunicator.hyperWrite(buffer)
                                        retryCount++
                                        bytesWritten.let {
                                            if (it <= 0) {
                                                Log.e(TAG, "USB SEND result:$bytesWritten content:${HexUtils.toHex(buffer)}")
                                            } else {
                                                Log.i(TAG, "USB SEND result:$bytesWritten content:${HexUtils.toHex(buffer)}")
                                            }
                                        }
                                    } while (bytesWritten != buffer.size && retryCount < RETRY_MAX_COUNT)
                                }
                            }
                        } else {
                            sleep(WAIT_DELAY)
                        }
                    } else {
                        Log.d(TAG, "BL: Sender USB COMMUNICATION NOT READY")
                        sleep(IDLE_DELAY)
                    }
                } catch (e: InterruptedException) {
                    Log.d(TAG, "Sender thread interrupted - terminating")
                    break
                } catch (e: Exception) {
                    // Any other failure loses only the batch being sent; the loop goes on.
                    e.printStackTrace()
                }
            }
            Log.d(TAG, "Sender Thread Finished")
        }
        thread.name = TAG
        return thread
    }

    /**
     * Starts the sender thread
     */
    fun start() {
        thread.start()
    }

    /**
     * Stop the sender thread
     */
    fun stop() {
        // The flag stops the loop at its next check, interrupt wakes a sleeping thread, and join
        // blocks the caller until any write in progress has returned.
        terminateRequested = true
        try {
            thread.interrupt()
            thread.join()
        } catch (e: Exception) {
            Log.d(TAG, "BL: Sender thread stopping interrupted")
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = UsbSender2::class.simpleName
        private const val IDLE_DELAY = 1000L //UsbCommunicator not ready yet
        private const val RETRY_MAX_COUNT = 3
        private const val WAIT_DELAY = 20L //In ms
    }
}
