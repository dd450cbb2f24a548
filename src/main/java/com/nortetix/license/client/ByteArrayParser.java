/*
 * Reads big-endian unsigned fields of 1, 2, 3, 4 or 8 bytes from a byte array, advancing one
 * shared position, so calls must follow the field order of the data.
 */
package com.nortetix.license.client;

import java.io.IOException;

/**
 * Reads numbers in order from a byte array, big-endian.
 */
public class ByteArrayParser {
	private final byte[] data;
	private int position;

	public ByteArrayParser(byte[] data) {
		this.data = data;
	}

	public byte readByte() throws IOException {
		return (byte) read(1);
	}

	public short readShort() throws IOException {
		return (short) read(2);
	}

	public int readInteger() throws IOException {
		return (int) read(4);
	}

	/**
	 * @return the next 3 bytes as an unsigned number
	 */
	public int readIntegerMidget() throws IOException {
		// Three bytes always fit an int without its sign bit, giving 0 to 16777215.
		return (int) read(3);
	}

	public long readLong() throws IOException {
		return read(8);
	}

	public int bytesRemaining() {
		return data.length - position;
	}

	private long read(int length) throws IOException {
		// Bounds are checked before any byte is consumed, so a failed read leaves the position
		// unchanged.
		if (length > bytesRemaining()) {
			throw new IOException("Can't read " + length + " bytes; only " + bytesRemaining() + " remain");
		}
		long result = 0;
		for (int i = 0; i < length; i++) {
			// Masking with 0xFF stops sign extension; bytes 0x01 0xFF read as a short give 511.
			result = (result << 8) | (data[position++] & 0xFF);
		}
		return result;
	}
}
