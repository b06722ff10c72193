/*
 * Passes each incoming MCU packet to an ordered list of handlers and logs gaps in the packet
 * sequence number. Default handlers come from addInitialHandlers during construction, with
 * extraHandlers appended after them. consume checks the sequence byte and then offers the packet
 * to each handler in order.
 */
package com.mirerio.touchoneframework.mcu.consumer

import android.util.Log

import com.mirerio.touchoneframework.mcu.handler.MessageHandler
import com.squareup.otto.Bus

import codec.HexUtils

open class BaseMessageConsumer(val bus: Bus?, extraHandlers: MutableList<MessageHandler>) {

    val messageHandlers = mutableListOf<MessageHandler>()
    private var isStop = false
    private var lastSequence = 0

    init {
        //adding handlers
        addInitialHandlers()
        messageHandlers.addAll(extraHandlers)
    }


    open fun addInitialHandlers() {
        //add handlers
    }

    open fun addInitialRetroHandlers() {

    }

    fun removeMessageHandlers() {
        messageHandlers.clear()
    }

    fun addExtraHandlers(messageHandlers: List<MessageHandler>) {
        this.messageHandlers.addAll(messageHandlers)
    }

    fun consume(buffer: ByteArray?) {
        if (buffer == null) return
        if (buffer.isEmpty()) return

        val sequence = buffer[2]

        // Each sequence must be one more than the last, compared as signed bytes, though the wrap
        // from 127 to -128 is not logged. For example, a last value of 5 followed by 7 logs a
        // drop, and because lastSequence starts at 0, any first packet other than 1 is logged.
        if (sequence - lastSequence != 1) {
            if (!(lastSequence == 127 && sequence == (-128).toByte())) {
                Log.e(TAG, "seq:${sequence} Packet: ${HexUtils.toHex(buffer)} Dropped from: ${lastSequence} to ${sequence}")
            }
        }
        lastSequence = sequence.toInt()

        for (handler in messageHandlers) {
            // The first handler that returns true claims the packet, so list order decides
            // precedence.
            if (handler.handle(buffer)) {
                return
            }
        }
        Log.d(TAG, "Unknown Packet: ${HexUtils.toHex(buffer)}")
    }

    fun start() {
        isStop = false
    }

    fun terminate() {
        isStop = true
    }

    companion object {
        private val TAG = BaseMessageConsumer::class.simpleName
        private const val WAIT_TIME_MS = 10L
    }
}
