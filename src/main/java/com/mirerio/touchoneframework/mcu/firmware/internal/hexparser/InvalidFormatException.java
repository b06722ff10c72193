/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package com.mirerio.touchoneframework.mcu.firmware.internal.hexparser;

public class InvalidFormatException extends Exception {

	private static final long serialVersionUID = -624231736891340321L;

	public InvalidFormatException(final String str) {
		super(str);
	}
}
