/*
 * Contract for objects that enqueue single commands or command batches.
 */
package com.mirerio.touchoneframework.mcu.macro

import com.mirerio.touchoneframework.mcu.command.Command

interface CommandSender {
    fun send(command: Command)
    fun send(commandList: List<Command>)
}
