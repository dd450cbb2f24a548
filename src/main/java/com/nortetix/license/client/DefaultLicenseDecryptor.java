package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Decrypts the key provided to the class constructor into numeric license data.
 * Note that this class may not be used to generate license keys (only decrypt
 * them).
 */
public class DefaultLicenseDecryptor implements LicenseDecryptor {
	private Number productId;
	private Number version;
	private Number orderId;
	private Date orderDate;
	private Byte variant;
	private Date expirationDate;
	private Date maxReleaseDate;
	private Short maxDevices;
	private Short maxRecords;
	private Byte companyHash;

	private static final String INVALID_LICENSE_STRING = "Invalid license string.";
	public static final int HASH_LENGTH = 4;
	/**
	 * Detect the version of the algorithm from the first character of the key.
	 */
	private char algorithmVersion;
	/**
	 * The salt is prepended to the checksum message before hashing when using
	 * algorithm versions C or D.
	 */
	public static final byte[] SALT = "NaCl".getBytes();

	public final static Date EPOCH;
	static {
		try {
			EPOCH = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("1/1/2000");
		}
		catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The algorithm letter is set by payloadForLicenseString, so that call must come first. B and
	 * C read short product, short version, byte variant, byte company hash, int order and an
	 * optional long expiration; they carry no order date, so getOrderDate estimates it.
	 */
	public DefaultLicenseDecryptor(String licenseKey) throws InvalidLicenseException {
		ByteArrayParser parser = new ByteArrayParser(payloadForLicenseString(licenseKey));
		try {
			if (algorithmVersion == 'B' || algorithmVersion == 'C') {
				productId = parser.readShort();
				version = parser.readShort();
				variant = parser.readByte();
				companyHash = parser.readByte();
				orderId = parser.readInteger();
				// Expiration is read only when a full 8-byte long remains; any shorter tail is
				// ignored.
				if (parser.bytesRemaining() >= 8) {
					expirationDate = new Date(parser.readLong());
				}
				orderDate = null;
			}
			else if (algorithmVersion == 'D') {
				productId = parser.readShort();
				version = parser.readByte();
				variant = parser.readByte();
				companyHash = parser.readByte();
				orderId = parser.readIntegerMidget();
				orderDate = dateForDays(parser.readShort());
				if (parser.bytesRemaining() > 0) {
					// In D keys a flag byte lists which optional shorts follow, and they must be
					// read in bit order: 0x01 expiration, 0x02 max release, 0x04 max devices, 0x08
					// max records.
					byte fieldIdentifierBitSet = parser.readByte();

					if ((fieldIdentifierBitSet & 0x01) == 0x01) {
						expirationDate = dateForDays(parser.readShort());
					}
					if ((fieldIdentifierBitSet & 0x02) == 0x02) {
						maxReleaseDate = dateForDays(parser.readShort());
					}
					if ((fieldIdentifierBitSet & 0x04) == 0x04) {
						maxDevices = parser.readShort();
					}
					if ((fieldIdentifierBitSet & 0x08) == 0x08) {
						maxRecords = parser.readShort();
					}
				}
			}
			else {
				throw new IllegalStateException("Unknown algorithm version: " + algorithmVersion);
			}
		}
		catch (IOException e) {
			throw new InvalidLicenseException("License string was incorrectly formatted.", licenseKey);
		}
	}

	/**
	 * @param days
	 *            number of days after Jan 1, 2000
	 * @return the date the given number of days after Jan 1, 2000, or the
	 *         current date if days is null
	 */
	private Date dateForDays(Short days) {
		if (days == null) {
			return new Date();
		}
		else {
			Calendar cal = Calendar.getInstance();
			// Days count from local midnight on 1 Jan 2000; 366 gives 1 Jan 2001 because 2000 is a
			// leap year, and negative values go before 2000.
			cal.set(2000, 0, 1, 0, 0, 0);
			cal.add(Calendar.DAY_OF_YEAR, days);
			return cal.getTime();
		}
	}

	public String toString() {
		return "DefaultLicenseDecryptor{" + "productId=" + productId + ", version=" + version + ", orderId=" + orderId + ", expirationDate="
				+ expirationDate + ", maxReleaseDate=" + maxReleaseDate + ", variant=" + variant + ", companyHash=" + companyHash + "}";
	}

	public byte[] payloadForLicenseString(String licenseString) throws InvalidLicenseException {
		if (licenseString != null)
			licenseString = licenseString.trim();
		if (licenseString == null || licenseString.length() == 0) {
			throw new InvalidLicenseException("License string is empty", licenseString);
		}

		licenseString = licenseString.toUpperCase();
		// The first character picks the algorithm and the rest is the encoded key; upper-casing
		// lets a lower-case letter match.
		algorithmVersion = licenseString.charAt(0);
		try {
			byte[] licenseBytes = licenseStringToBytes(licenseString.substring(1));
			byte[] digestBytes = new byte[HASH_LENGTH];
			// Layout is 4 checksum bytes then the payload. A key shorter than 4 bytes gives a
			// negative size here, which is caught below as invalid.
			byte[] payload = new byte[licenseBytes.length - digestBytes.length];
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(licenseBytes);
			// read the first four bytes from the stream & split them off into a
			// separate array
			byteInputStream.read(digestBytes, 0, digestBytes.length);
			// read the remaining bytes & split them off into a separate array
			byteInputStream.read(payload, 0, payload.length);

			MessageDigest checksum;
			checksum = MessageDigest.getInstance("MD5");
			// Algorithm versions C and D salt the checksum
			if (algorithmVersion == 'D' || algorithmVersion == 'C') {
				checksum.reset();
				checksum.update(SALT);
			}
			// The checksum is the first 4 bytes of MD5 over the payload, with SALT hashed first
			// for C and D.
			byte[] payloadHashTmp = checksum.digest(payload);

			byte[] payloadHash = new byte[HASH_LENGTH];
			// Use only the first four bytes.
			System.arraycopy(payloadHashTmp, 0, payloadHash, 0, payloadHash.length);

			if (!MessageDigest.isEqual(payloadHash, digestBytes)) {
				throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString);
			}

			return payload;
		}
		catch (InvalidLicenseException err) {
			throw err;
		}
		catch (Exception err) {
			throw new InvalidLicenseException(INVALID_LICENSE_STRING, licenseString, err);
		}
	}

	protected byte[] licenseStringToBytes(String licenseString) throws NumberFormatException, InvalidLicenseException {

		BigInteger bigInt;
		switch (algorithmVersion) {
			case 'B':
				bigInt = new BigInteger(licenseString, 36);
				// The lowest bit carries the sign; the value itself is in the
				// remaining bits
				if (bigInt.testBit(0))
					bigInt = bigInt.shiftRight(1).negate();
				else
					bigInt = bigInt.shiftRight(1);

				// The array is the minimal two's-complement form, so after the sign step a value
				// of 5 becomes -2 and yields the single byte 0xFE.
				return bigInt.toByteArray();
			case 'C':
				return Base32.decode(licenseString);
			case 'D':
				return Base32LicenseChars.decode(licenseString);
			default:
				throw new InvalidLicenseException(
						"This license type is not supported. You may have switched the 'License Key' and 'Registered To' fields, or need to upgrade to a newer version of the product.",
						licenseString);
		}
	}

	/**
	 * @return Returns the productId.
	 */
	public Number getProductId() {
		return productId;
	}

	/**
	 * @return Returns the version.
	 */
	public Number getVersion() {
		return version;
	}

	/**
	 * @return an integer used to identify the customer transaction that
	 *         licensed this copy of the product.
	 */
	public Number getOrderId() {
		return orderId;
	}

	/**
	 * Get the order date of this license. For keys that do not encode it, the
	 * date is estimated from the order number.
	 * 
	 * @return The order date
	 */
	public Date getOrderDate() {
		// The estimate is cached in orderDate, so the lookup runs once.
		if (orderDate == null) {
			// The key did not encode an order date, so estimate it from the
			// order number instead
			orderDate = lookupOrderDateByOrderNumber();
		}
		return orderDate;
	}

	/**
	 * The order date may not have been specified in the license string, so it
	 * is approximated below by matching it to an order with a known date with
	 * the next-higher order number.
	 */
	private Date lookupOrderDateByOrderNumber() {
		try {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
			if (orderId.intValue() == 0) {
				return df.parse("7/1/10");
			}
			// Dates are M/D/Y
			if (orderId.intValue() <= 11636) {
				return df.parse("4/15/2009");
			}
			if (orderId.intValue() <= 13350) {
				return df.parse("6/16/2009");
			}
			if (orderId.intValue() <= 14713) {
				return df.parse("7/31/2009");
			}
			if (orderId.intValue() <= 15851) {
				return df.parse("9/10/2009");
			}
			if (orderId.intValue() <= 17097) {
				return df.parse("10/30/2009");
			}
			if (orderId.intValue() <= 18850) {
				return df.parse("12/21/2009");
			}
			if (orderId.intValue() <= 19518) {
				return df.parse("2/1/2010");
			}
			if (orderId.intValue() <= 22097) {
				return df.parse("4/30/2010");
			}
			if (orderId.intValue() <= 23662) {
				return df.parse("7/1/2010");
			}
			return df.parse("7/1/2010");
		}
		catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public Byte getVariant() {
		return variant;
	}

	/**
	 * @return Hash of the name the license is registered to. A user cannot
	 *         look at the key and tell who it belongs to.
	 */
	public Byte getCompanyHash() {
		return companyHash;
	}

	/**
	 * @return The expiration date of the key, or null if no expiration is
	 *         listed in the key.
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Only the low 8 bits of String.hashCode are compared, so the name must match exactly,
	 * including case, and many names share each hash. A name whose hashCode ends in byte 0xFB (-5)
	 * matches company hash 5.
	 */
	public boolean isRegisteredTo(String licenseeName) {
		if (licenseeName == null)
			throw new IllegalArgumentException("licenseeName must not be null.");
		// Hash the licensee name into a single non-negative byte
		byte hashcodeByte = (byte) licenseeName.hashCode();

		byte absoluteHash = (byte) Math.abs(hashcodeByte);
		// -128 has no positive byte counterpart: it matches a -128 company
		// hash, and otherwise is treated as 127
		if (absoluteHash == -128) {
			if (companyHash.byteValue() == -128) {
				return true;
			}
			absoluteHash = 127;
		}
		return absoluteHash == companyHash.byteValue();
	}

	/**
	 * Get the maximum release date of the key. Use hasExplicitMaxReleaseDate()
	 * if you need to know if the key actually contained this value, or if it
	 * was defaulted.
	 * 
	 * @return The maximum release date of the key; if none was encoded into the
	 *         license string, one year after the order date for portfolio
	 *         licenses, otherwise Long.MAX_VALUE.
	 */
	public long getMaxReleaseDate() {
		if (maxReleaseDate == null) {
			// The portfolio default is one year after the order date, which may itself be
			// estimated from the order id.
			if (productId.intValue() == License.PORTFOLIO_PRODUCT_CODE) {
				// A one-year expiration from order date:
				Calendar cal = new GregorianCalendar();
				cal.setTime(getOrderDate());
				cal.add(Calendar.YEAR, 1);
				return cal.getTimeInMillis();
			}
			else {
				return Long.MAX_VALUE;
			}
		}
		return maxReleaseDate.getTime();
	}

	/**
	 * @return true if this key explicitly encoded the maxReleaseDate
	 */
	public boolean hasExplicitMaxReleaseDate() {
		return maxReleaseDate != null;
	}

	public Short getMaxDevices() {
		return maxDevices;
	}

	public Short getMaxRecords() {
		return maxRecords;
	}

}
