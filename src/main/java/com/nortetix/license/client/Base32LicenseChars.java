package com.nortetix.license.client;

/**
 * Decodes the base 32 text of license keys of algorithm D: the packing of {@link Base32} over an alphabet made for
 * keys, without the look-alike characters 0/O and 1/I.
 */
public class Base32LicenseChars {
	/**
	 * A character's value is its index here, so reordering this string changes every decoded key.
	 */
	private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	public static byte[] decode(String s) {
		return Base32.decode(s, ALPHABET);
	}
}
