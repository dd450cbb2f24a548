/*
 * Checks the license-key decoders: Base32 with the standard alphabet, Base32LicenseChars with an
 * alphabet that refuses look-alike characters, and ByteArrayParser reading big-endian values from
 * a byte array.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class KeyDecodingTest {
	@Test
	void base32DecodesRfc4648AndRefusesOtherCharacters() {
		assertEquals("foobar", new String(Base32.decode("MZXW6YTBOI"), StandardCharsets.US_ASCII));
		assertThrows(IllegalArgumentException.class, () -> Base32.decode("MZXW6YTB0I"));
		// Eight characters hold 40 bits, which is five bytes; ZZ sets the low ten bits, giving 3
		// and 0xFF.
		assertArrayEquals(new byte[] { 0, 0, 0, 3, (byte) 0xFF }, Base32LicenseChars.decode("222222ZZ"));
		for (String lookAlike : new String[] { "0", "O", "1", "I" })
			assertThrows(IllegalArgumentException.class, () -> Base32LicenseChars.decode("22" + lookAlike));
	}

	@Test
	void parserReadsBigEndianAndRefusesToReadPastTheEnd() throws IOException {
		ByteArrayParser parser = new ByteArrayParser(new byte[] { 0x02, 0x33, 0x27, (byte) 0xFF, (byte) 0xFE, 7 });
		// Three bytes are read big-endian: 0x023327 = 2*65536 + 0x33*256 + 0x27 = 144167.
		assertEquals(144167, parser.readIntegerMidget());
		assertEquals((short) -2, parser.readShort());
		assertEquals(1, parser.bytesRemaining());
		// With one byte left, reading a short fails, and that byte is still there for readByte.
		assertThrows(IOException.class, parser::readShort);
		assertEquals(7, parser.readByte());
	}
}
