/*
 * Lets received messages be offered to interchangeable handlers, each deciding from the raw bytes
 * alone whether the message is its own.
 */
package com.mirerio.touchoneframework.mcu.handler;

public interface MessageHandler {

	/**
	 * This method should check if the data given must be handled by this
	 * handler, and if so it should be handled
	 * 
	 * @param data
	 *            The contents of the received message
	 * @return true if the this handler has handled the given data, otherwise
	 *         false
	 */
	boolean handle(byte[] data);
}
