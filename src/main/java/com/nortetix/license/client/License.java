package com.nortetix.license.client;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * In-memory representation of a license. This class does not provide any way
 * on its own to generate licenses.
 */
@SuppressWarnings("JavaDoc")
public class License implements Serializable, Comparable<License> {
	/**
	 * Immutable after construction. Ordering uses only the variant's priority, so two different
	 * licenses can compare as equal.
	 */
	private final int orderID;
	private final short productCode, version;
	private final long maxReleaseDate, expirationDate, orderDate;
	private final byte variant;
	private final String variantName, encryptedKey, registeredTo;

	/**
	 * Demo version
	 */
	public final static byte DEMO_VARIANT = 0;

	/**
	 * Workgroup license
	 */
	public final static byte STANDARD_VARIANT = 1;

	/**
	 * Enterprise license
	 */
	public final static byte ENTERPRISE_VARIANT = 2;

	/**
	 * Developer license (Workgroup)
	 */
	public final static byte DEVELOPER_VARIANT = 3;

	/**
	 * Solution bundling license
	 */
	public final static byte DEVELOPER_ENTERPRISE_VARIANT = 4;

	/**
	 * FBA member license
	 */
	public final static byte FBA_ENTERPRISE_VARIANT = 5;
	/**
	 * Professional edition
	 */
	public final static byte PROFESSIONAL_EDITION_VARIANT = 6;

	/**
	 * Free license
	 */
	public static final byte FREE_VARIANT = 7;

	/**
	 * Single-user license
	 */
	public static final byte SINGLE_USER_VARIANT = 8;

	public static final byte ADD_ON_VARIANT = 9;

	public static final byte PORTFOLIO_ACTIVATION_VARIANT = 10;

	/**
	 * This license has been disabled (127 is the largest possible signed byte)
	 */
	public final static byte BLACKLISTED_VARIANT = 0x7F;

	public static final int PORTFOLIO_PRODUCT_CODE = 35;

	/**
	 * Algorithm versions, identified by the first character of a license key
	 */
	@SuppressWarnings("WeakerAccess")
	public static final char
		ALGORITHM_VERSION_B = 'B',
		ALGORITHM_VERSION_C = 'C',
		ALGORITHM_VERSION_D = 'D';

	/**
	 * Construct the License from already decoded values.
	 * 
	 * @param orderID the orderID
	 * @param productCode the productCode
	 * @param version the version
	 * @param variant the variant
	 * @param orderDate the orderDate
	 * @param expirationDate the expirationDate
	 * @param maxReleaseDate the maxReleaseDate
	 * @param licenseKey the licenseKey
	 * @param companyName the companyName
	 */
	public License(int orderID, short productCode, short version, byte variant, long orderDate, long expirationDate, long maxReleaseDate,
			String licenseKey, String companyName) {
		this.orderID = orderID;
		this.productCode = productCode;
		this.version = version;
		this.variant = variant;
		// Stored once, but getVariantName recomputes it from the variant.
		variantName = variantNameForByte(variant);
		this.orderDate = orderDate;
		this.expirationDate = expirationDate;
		this.maxReleaseDate = maxReleaseDate;
		encryptedKey = licenseKey;
		registeredTo = companyName;
	}

	/**
	 * @param licenseKey The key used to construct this object
	 * @param companyName The name the license is registered to
	 * @throws IllegalArgumentException if companyName is null
	 * @throws InvalidLicenseException if the key could not be decrypted or
	 *         does not match companyName
	 */
	public License(String licenseKey, String companyName) throws IllegalArgumentException, InvalidLicenseException {
		// The key is kept exactly as given; only the company name is trimmed.
		encryptedKey = licenseKey;
		// A null name is passed on, and isRegisteredTo rejects it with IllegalArgumentException.
		if (companyName != null)
			companyName = companyName.trim();
		DefaultLicenseDecryptor decryptor = new DefaultLicenseDecryptor(licenseKey);
		if (!decryptor.isRegisteredTo(companyName)) {
			throw new InvalidLicenseException("The license key '" + licenseKey + "' is valid, but the registered to name '" + companyName
					+ "' was entered incorrectly.", licenseKey, companyName);
		}
		registeredTo = companyName;

		orderID = decryptor.getOrderId().intValue();
		productCode = decryptor.getProductId().shortValue();
		version = decryptor.getVersion().shortValue();
		variant = decryptor.getVariant().byteValue();
		variantName = variantNameForByte(variant);
		orderDate = decryptor.getOrderDate().getTime();
		// A missing expiration becomes Long.MAX_VALUE, so callers can compare it with a time
		// without checking for null.
		expirationDate = decryptor.getExpirationDate() == null ? Long.MAX_VALUE : decryptor.getExpirationDate().getTime();
		maxReleaseDate = decryptor.getMaxReleaseDate();
	}

	public int getOrderID() {
		return orderID;
	}

	public short getProductCode() {
		return productCode;
	}

	public short getVersion() {
		return version;
	}

	public byte getVariant() {
		return variant;
	}

	public long getExpirationDate() {
		return expirationDate;
	}

	public long getMaxReleaseDate() {
		return maxReleaseDate;
	}

	public String getEncryptedKey() {
		return encryptedKey;
	}

	public String getRegisteredTo() {
		return registeredTo;
	}

	public String getVariantName() {
		return variantNameForByte(variant);
	}

	@SuppressWarnings("SpellCheckingInspection")
	public static String variantNameForByte(byte variantByte) {
		// Add-on (9) and portfolio activation (10) have no case here and yield "Unknown License
		// Type 9" or "10".
		switch (variantByte) {
			case 0:
				return "Demo version" + "(0)";
			case 1:
				return "Workgroup License" + "(1)";
			case 2:
				return "Enterprise License" + "(2)";
			case 3:
				return "Developer License (Workgroup)" + "(3)";
			case 4:
				return "Solution Bundling License" + "(4)";
			case 5:
				return "FBA Member License" + "(5)";
			case 6:
				return "Professional Edition" + "(6)";
			case 7:
				return "Free License" + "(7)";
			case 8:
				return "Single User License" + "(8)";
			// The constant can be a case label because it is a compile-time byte constant.
			case BLACKLISTED_VARIANT:
				return "Disabled" + "(127)";
		}
		return "Unknown License Type " + variantByte;
	}

	/** @return true when the product code is 35 (Portfolio license) */
	public boolean isPortfolio() {
		return getProductCode() == 35;
	}

	public int compareTo(License o) {
		if (o == null)
			return 1;
		// Priorities run from 0 to 100, so the subtraction cannot overflow. Higher priority sorts
		// later, and any license sorts after null.
		return getRegistrationPriority() - o.getRegistrationPriority();
	}

	private int getRegistrationPriority() {
		switch (variant) {
			case DEMO_VARIANT:
				return 0;
			case FREE_VARIANT:
				return 10;
			case SINGLE_USER_VARIANT:
				return 20;
			case STANDARD_VARIANT:
				return 30;
			case DEVELOPER_VARIANT:
				return 40;
			case ENTERPRISE_VARIANT:
				return 50;
			case DEVELOPER_ENTERPRISE_VARIANT:
				return 60;
			case FBA_ENTERPRISE_VARIANT:
				return 70;
			case PROFESSIONAL_EDITION_VARIANT:
				return 80;
			default:
				// Every other variant, including disabled, add-on and portfolio activation, ranks
				// highest at 100.
				return 0x64;
		}

	}

	/**
	 * Provide a dump of this data for debugging and logging purposes. This
	 * dump includes the encrypted form of the key.
	 *
	 * @return A string representation of this license
	 */
	public String toString() {
		// The output includes the full key and the registered name.
		return "License{" + "orderID=" + orderID + ", productCode=" + productCode + ", version=" + version + ", maxReleaseDate=" +
				maxReleaseDate + ", expirationDate=" + expirationDate + ", variant=" + variant + ", encryptedKey='" + encryptedKey + '\'' +
				", registeredTo='" + registeredTo + '\'' + '}';
	}

	/**
	 * Provide a dump of this data as an HTML table.
	 *
	 * @return The license formatted as textual HTML
	 */
	public String toHtml() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// Only registeredTo is escaped; the other cells are numbers or formatted dates. An
		// expiration of Long.MAX_VALUE formats as a far-future date.
		return "<table><tr><td>registeredTo</td><td>" + escapeHtml(registeredTo) + "</td></tr>" + "<tr><td>expirationDate</td><td>" +
				df.format(new Date(expirationDate)) + "</td></tr>" + "<tr><td>maxReleaseDate</td><td>" +
				df.format(new Date(maxReleaseDate)) + "</td></tr>" + "<tr><td>orderDate</td><td>" + df.format(new Date(orderDate)) +
				"</td></tr>" + "<tr><td>orderId</td><td>" + orderID + "</td></tr>" + "<tr><td>productCode</td><td>" + productCode + "</td></tr>" +
				"<tr><td>variant</td><td>" + variant + "</td></tr>" + "<tr><td>version</td><td>" + version + "</td></tr>" + "</table>";
	}

	private static String escapeHtml(String text) {
		// String.valueOf turns null into "null". "&" is replaced first so the entities added after
		// it are not escaped again.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	public long getOrderDate() {
		return orderDate;
	}

}
