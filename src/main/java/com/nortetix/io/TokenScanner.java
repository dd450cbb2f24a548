package com.nortetix.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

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
				if (i > 0) {
					i = eachByte == stopSequence[0] ? 1 : 0;
				}
			}
		}
		return baos.toByteArray();
	}
}
