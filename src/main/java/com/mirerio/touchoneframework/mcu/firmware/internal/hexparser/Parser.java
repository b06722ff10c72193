/*
 * Parses the path given as the first argument and prints it back via toHexFileString.
 */
package com.mirerio.touchoneframework.mcu.firmware.internal.hexparser;

public class Parser {

	public static void main(String[] args) {
		IntelHexFile f = IntelHexFile.parse(args[0]);
		System.out.println(f.toHexFileString());
	}
}
