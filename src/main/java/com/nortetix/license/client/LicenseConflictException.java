package com.nortetix.license.client;

/**
 * Thrown by {@link LicenseConflictChecker#checkForConflicts()} when more instances use the same license than it
 * allows.
 */
public class LicenseConflictException extends Exception {
	/**
	 * The message gives how many instances were found and how many are allowed.
	 */
	public LicenseConflictException(String message) {
		super(message);
	}
}
