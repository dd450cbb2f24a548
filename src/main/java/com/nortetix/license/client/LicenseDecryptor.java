package com.nortetix.license.client;

import java.util.Date;

/**
 * Decodes a license key into its license data. It may not be used to generate license keys.
 */
public interface LicenseDecryptor {
	Number getProductId();

	Number getVersion();

	Number getOrderId();

	Date getOrderDate();

	Byte getVariant();

	Byte getCompanyHash();

	Date getExpirationDate();

	boolean isRegisteredTo(String licenseeName);

	long getMaxReleaseDate();

	boolean hasExplicitMaxReleaseDate();

	Short getMaxDevices();

	Short getMaxRecords();
}
