/*
 * Reads bytes until the whole stop sequence is read or the stream ends, returning every byte
 * consumed, stop sequence included.
 */
package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class TokenScanner {
	private final BufferedInputStream input;

	public TokenScanner (BufferedInputStream input) {
		this.input = input;
	}

	public byte[] search (byte[] stopSequence) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for (int i = 0, length = stopSequence.length; i < length; ) {
			int value = input.read();
			if (value == -1) {
				break;
			}
			byte eachByte = (byte) value;
			baos.write(eachByte);
			if (eachByte == stopSequence[i]) {
				i++;
			}
			else {
				// On a mismatch, i shrinks to the longest stop-sequence prefix ending in this byte
				// that matches the latest bytes, else 0.
				for (int matched = i; i > 0; i--) {
					if (stopSequence[i - 1] == eachByte && Arrays.equals(stopSequence, 0, i - 1, stopSequence, matched - i + 1, matched)) {
						break;
					}
				}
			}
		}
		return baos.toByteArray();
	}
}
