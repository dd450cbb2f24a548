package com.nortetix.license.client;

/**
 * Decodes base 32 text (RFC 4648 alphabet A-Z 2-7, no padding), as used by license keys of algorithm C.
 */
public class Base32 {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	public static byte[] decode(String s) {
		return decode(s, ALPHABET);
	}

	/**
	 * Packs the 5 bits of each character (its index in alphabet) into bytes, most significant bit first; leftover
	 * bits that don't fill a byte are dropped.
	 *
	 * @throws IllegalArgumentException for a character that is not in the alphabet
	 */
	static byte[] decode(String s, String alphabet) {
		// Five bits per character, rounded down: 8 characters make 5 bytes, 10 make 6.
		byte[] result = new byte[s.length() * 5 / 8];
		int buffer = 0, bits = 0, n = 0;
		for (int i = 0; i < s.length(); i++) {
			int value = alphabet.indexOf(s.charAt(i));
			if (value < 0) {
				throw new IllegalArgumentException("Character '" + s.charAt(i) + "' is not allowed in base 32 text");
			}
			// Old bits shift out of the int, but at most 12 low bits are ever pending, so long
			// input is fine.
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				bits -= 8;
				// Takes the 8 bits just above those still pending.
				result[n++] = (byte) (buffer >> bits);
			}
		}
		return result;
	}
}
