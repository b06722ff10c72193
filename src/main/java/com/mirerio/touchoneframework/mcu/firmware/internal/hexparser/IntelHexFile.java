/*
 * Holds the memory image of an Intel HEX file. parse reads the records line by line: data (00),
 * end of file (01), extended segment address (02), start segment address (03), extended linear
 * address (04) and start linear address (05); every record's byte count, hex digits and checksum
 * are checked, and a file without an end-of-file record is rejected. A malformed record throws
 * IllegalArgumentException whose cause is an InvalidFormatException, or a ValidationException for
 * a wrong checksum. readBytes returns any address range, with 0xFF for bytes no record wrote (the
 * erased flash value), and toHexFileString writes the image back as 16-byte data records with
 * extended linear address records before each 64 KiB block.
 */
package com.mirerio.touchoneframework.mcu.firmware.internal.hexparser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class IntelHexFile {

	private static final int PAGE_BITS = 8;
	private static final int PAGE_SIZE = 1 << PAGE_BITS;
	private static final int RECORD_DATA_LENGTH = 16;

	/** Pages of PAGE_SIZE bytes by page number, each with a mark for every byte written. */
	private final TreeMap<Long, byte[]> pages = new TreeMap<>();
	private final TreeMap<Long, boolean[]> written = new TreeMap<>();
	private Long startSegmentAddress;
	private Long startLinearAddress;

	public static IntelHexFile parse(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return parse(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static IntelHexFile parse(InputStream inputStream) {
		IntelHexFile file = new IntelHexFile();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII));
		long base = 0;
		int lineNumber = 0;
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				byte[] record = decode(line, lineNumber);
				int count = record[0] & 0xFF;
				int offset = ((record[1] & 0xFF) << 8) | (record[2] & 0xFF);
				int type = record[3] & 0xFF;
				long value = 0;
				for (int i = 0; i < count; i++) {
					value = (value << 8) | (record[4 + i] & 0xFF);
				}
				switch (type) {
					case 0x00:
						for (int i = 0; i < count; i++) {
							file.put(base + offset + i, record[4 + i]);
						}
						break;
					case 0x01:
						return file;
					case 0x02:
						expectCount(count, 2, lineNumber);
						base = value << 4;
						break;
					case 0x03:
						expectCount(count, 4, lineNumber);
						file.startSegmentAddress = value;
						break;
					case 0x04:
						expectCount(count, 2, lineNumber);
						base = value << 16;
						break;
					case 0x05:
						expectCount(count, 4, lineNumber);
						file.startLinearAddress = value;
						break;
					default:
						throw invalid("Unknown record type " + type + " on line " + lineNumber);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		throw invalid("No end-of-file record");
	}

	/** Decodes one ":LLAAAATT...CC" line into its bytes after checking its length and checksum. */
	private static byte[] decode(String line, int lineNumber) {
		if (line.charAt(0) != ':' || line.length() < 11 || line.length() % 2 == 0) {
			throw invalid("Not a HEX record on line " + lineNumber);
		}
		byte[] bytes = new byte[(line.length() - 1) / 2];
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(line.charAt(1 + 2 * i), 16);
			int low = Character.digit(line.charAt(2 + 2 * i), 16);
			if (high < 0 || low < 0) {
				throw invalid("Bad hex digit on line " + lineNumber);
			}
			bytes[i] = (byte) ((high << 4) | low);
			sum += bytes[i] & 0xFF;
		}
		if ((bytes[0] & 0xFF) + 5 != bytes.length) {
			throw invalid("Byte count does not match the record length on line " + lineNumber);
		}
		if ((sum & 0xFF) != 0) {
			throw new IllegalArgumentException("Checksum mismatch on line " + lineNumber, new ValidationException());
		}
		return bytes;
	}

	private static void expectCount(int count, int expected, int lineNumber) {
		if (count != expected) {
			throw invalid("Address record with " + count + " bytes on line " + lineNumber);
		}
	}

	private static IllegalArgumentException invalid(String message) {
		return new IllegalArgumentException(message, new InvalidFormatException(message));
	}

	private void put(long address, byte value) {
		long page = address >>> PAGE_BITS;
		int index = (int) (address & (PAGE_SIZE - 1));
		pages.computeIfAbsent(page, p -> new byte[PAGE_SIZE])[index] = value;
		written.computeIfAbsent(page, p -> new boolean[PAGE_SIZE])[index] = true;
	}

	private boolean has(long address) {
		boolean[] marks = written.get(address >>> PAGE_BITS);
		return marks != null && marks[(int) (address & (PAGE_SIZE - 1))];
	}

	/** Returns length bytes from address on; bytes no record wrote read as 0xFF. */
	public byte[] readBytes(long address, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++) {
			long a = address + i;
			result[i] = has(a) ? pages.get(a >>> PAGE_BITS)[(int) (a & (PAGE_SIZE - 1))] : (byte) 0xFF;
		}
		return result;
	}

	public String toHexFileString() {
		StringBuilder out = new StringBuilder();
		long upper = 0;
		for (Map.Entry<Long, boolean[]> entry : written.entrySet()) {
			long pageStart = entry.getKey() << PAGE_BITS;
			boolean[] marks = entry.getValue();
			int i = 0;
			while (i < PAGE_SIZE) {
				if (!marks[i]) {
					i++;
					continue;
				}
				int start = i;
				// A record stops at a gap, after 16 bytes, or at the page end (pages never cross a
				// 64 KiB boundary).
				while (i < PAGE_SIZE && marks[i] && i - start < RECORD_DATA_LENGTH) {
					i++;
				}
				long address = pageStart + start;
				if ((address >>> 16) != upper) {
					upper = address >>> 16;
					appendRecord(out, 0, 0x04, new byte[] {(byte) (upper >> 8), (byte) upper});
				}
				byte[] data = new byte[i - start];
				System.arraycopy(pages.get(entry.getKey()), start, data, 0, data.length);
				appendRecord(out, (int) (address & 0xFFFF), 0x00, data);
			}
		}
		if (startSegmentAddress != null) {
			appendRecord(out, 0, 0x03, bigEndian(startSegmentAddress));
		}
		if (startLinearAddress != null) {
			appendRecord(out, 0, 0x05, bigEndian(startLinearAddress));
		}
		appendRecord(out, 0, 0x01, new byte[0]);
		return out.toString();
	}

	private static byte[] bigEndian(long value) {
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	private static void appendRecord(StringBuilder out, int offset, int type, byte[] data) {
		if (out.length() > 0) {
			out.append('\n');
		}
		int sum = data.length + (offset >> 8) + (offset & 0xFF) + type;
		out.append(':').append(String.format("%02X%04X%02X", data.length, offset, type));
		for (byte b : data) {
			out.append(String.format("%02X", b & 0xFF));
			sum += b & 0xFF;
		}
		out.append(String.format("%02X", (-sum) & 0xFF));
	}
}
