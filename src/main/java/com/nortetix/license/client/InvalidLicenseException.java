package com.nortetix.license.client;

/**
 * Thrown when a license key can't be decoded, doesn't match the registered-to name, or doesn't allow the use of the
 * product (demo run out, expired, another product, too old a version, disabled, refused by the license server).
 */
public class InvalidLicenseException extends Exception {
	/**
	 * False until setPossibleToRetry is called; no constructor sets it.
	 */
	private boolean possibleToRetry;

	public InvalidLicenseException(String message, String licenseKey) {
		super(message);
	}

	public InvalidLicenseException(String message, String licenseKey, String companyName) {
		super(message);
	}

	public InvalidLicenseException(String message, String licenseKey, Throwable cause) {
		super(message, cause);
	}

	public InvalidLicenseException(String message, License license) {
		super(message);
	}

	/**
	 * @return true if the check failed for a reason that may go away when the license is checked again (for example the
	 *         license server could not be reached)
	 */
	public boolean isPossibleToRetry() {
		return possibleToRetry;
	}

	public void setPossibleToRetry(boolean possibleToRetry) {
		this.possibleToRetry = possibleToRetry;
	}
}
