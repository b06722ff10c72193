/*
 * Exposes a command's encoded bytes, which may be null, and its integer delay.
 */
package com.mirerio.touchoneframework.mcu.command

interface Command {
    fun get(): ByteArray?
    fun delay(): Int
}
