package com.nortetix.license.client;

/**
 * Thrown when the license server says that more users are using the license than it allows.
 */
public class LicenseExceededException extends InvalidLicenseException {
	/**
	 * A subclass, so code catching InvalidLicenseException catches this too.
	 */
	public LicenseExceededException(String message, License license) {
		super(message, license);
	}
}
