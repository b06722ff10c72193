/*
 * Checked exception with no message; only the default no-argument constructor exists.
 */
package com.mirerio.touchoneframework.mcu.firmware.internal.hexparser;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 8737374532913228983L;

}
