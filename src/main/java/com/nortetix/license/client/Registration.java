package com.nortetix.license.client;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.shared.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

/**
 * The registration of a product: its version data, the company name and license key the user entered, the license
 * decoded from them, and the last license error found by the background checks. Without a license key the product
 * runs as a demo until the demo time runs out.
 */
public class Registration {
	private static final long DEFAULT_DEMO_TIMEOUT_MILLIS = 2 * 60 * 60 * 1000L; // two hours

	private final int majorVersion;
	private final int minimumMajorVersion;
	private final String versionName;
	private final short storeNumber;
	private final Date majorReleaseDate;
	private final Date buildDate;
	/**
	 * Demo time counts from when this object is made, so a new Registration starts a new demo
	 * period.
	 */
	private final long creationTime = System.currentTimeMillis();

	private String companyName;
	private String licenseKey;
	private long demoTimeoutMillis = DEFAULT_DEMO_TIMEOUT_MILLIS;
	private License cachedLicense;
	/**
	 * volatile because storeLicenseError sets it without the lock, for background checks, while
	 * getLicense reads it under the lock.
	 */
	private volatile InvalidLicenseException licenseError;

	public Registration(DeploymentInfo deploymentInfo) {
		this(deploymentInfo.getMajorVersion(), deploymentInfo.getMinimumMajorVersion(), deploymentInfo.getVersion(),
				deploymentInfo.getStoreNumber(), deploymentInfo.getMajorReleaseDate(), deploymentInfo.getBuildDate());
	}

	public Registration(int majorVersion, int minimumMajorVersion, String versionName, short storeNumber, Date majorReleaseDate,
			Date buildDate) {
		this.majorVersion = majorVersion;
		this.minimumMajorVersion = minimumMajorVersion;
		this.versionName = versionName;
		this.storeNumber = storeNumber;
		this.majorReleaseDate = majorReleaseDate;
		this.buildDate = buildDate;
	}

	/**
	 * @throws InvalidLicenseException if the license does not allow the use of this product, or the demo time has run
	 *         out
	 */
	public void checkLicense() throws InvalidLicenseException {
		// Run first, so a stored error or a failed verification is thrown before the demo time is
		// tested.
		License license = getLicense();
		// Tested on every call: with the default, the demo runs out once more than 7,200,000 ms
		// have passed since creation.
		if (isDemo() && System.currentTimeMillis() - creationTime > demoTimeoutMillis) {
			throw new InvalidLicenseException("The demo period has run out. Please register, or restart FileMaker to continue the demo.",
					license);
		}
	}

	/**
	 * @return the checked license, or a demo license if there is no license key
	 * @throws InvalidLicenseException if a license error was stored, or the license does not allow the use of this
	 *         product
	 */
	public License getLicense() throws InvalidLicenseException {
		return getLicense(true);
	}

	/**
	 * @param verify false to only decode the license key
	 */
	public synchronized License getLicense(boolean verify) throws InvalidLicenseException {
		// Read once into a local, so the error tested is the one thrown even if another thread
		// clears it meanwhile.
		InvalidLicenseException error = licenseError;
		// A stored error blocks only verified calls; getLicense(false) still decodes.
		if (verify && error != null) {
			throw error;
		}
		License license;
		if (isDemo()) {
			// A demo gets a fresh License on each call, never cached, built with this store
			// number, this major version and DEMO_VARIANT.
			license = new License(0, storeNumber, (short) majorVersion, License.DEMO_VARIANT, creationTime, Long.MAX_VALUE,
					Long.MAX_VALUE, "", "");
		} else {
			// Decoded once and reused until the key or company name changes or setCachedLicense
			// replaces it; a decoding failure throws and leaves the cache empty, so the next call
			// tries again.
			if (cachedLicense == null) {
				cachedLicense = new License(licenseKey, getCompanyName());
			}
			license = cachedLicense;
		}
		// Verification runs on every call, cached or not, so an expiry is caught on a later call.
		if (verify) {
			verify(license);
		}
		return license;
	}

	private void verify(License license) throws InvalidLicenseException {
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// A portfolio license passes for any product code.
		if (license.getProductCode() != storeNumber && !license.isPortfolio()) {
			throw new InvalidLicenseException("This license key is for another product.", license);
		}
		if (license.getVersion() < minimumMajorVersion) {
			throw new InvalidLicenseException("This license key is for version " + license.getVersion()
					+ "; this version needs a license for version " + minimumMajorVersion + " or later.", license);
		}
		if (license.getExpirationDate() < System.currentTimeMillis()) {
			throw new InvalidLicenseException("This license expired on " + df.format(new Date(license.getExpirationDate())) + ".", license);
		}
		// The build date wins, the major release date is used without one, and with neither the
		// release limit is not checked.
		Date releaseDate = buildDate == null ? majorReleaseDate : buildDate;
		if (releaseDate != null && license.getMaxReleaseDate() < releaseDate.getTime()) {
			throw new InvalidLicenseException("This license is valid for versions released until "
					+ df.format(new Date(license.getMaxReleaseDate())) + "; this version was released on " + df.format(releaseDate)
					+ ". Please purchase an upgrade.", license);
		}
		// Tested last, so a disabled key that is also expired reports the expiry.
		if (license.getVariant() == License.BLACKLISTED_VARIANT) {
			throw new InvalidLicenseException("This license key has been disabled.", license);
		}
	}

	/**
	 * Replaces the license decoded from the license key.
	 */
	public synchronized void setCachedLicense(License license) {
		// Kept until the key or company name changes; getLicense still verifies it on every call.
		cachedLicense = license;
	}

	/**
	 * Stores the error of a background license check; getLicense() and checkLicense() throw it until it is cleared.
	 *
	 * @param error the error, or null to clear it
	 */
	public void storeLicenseError(InvalidLicenseException error) {
		// Not synchronized: licenseError is volatile, so a background thread can store an error
		// while another holds the lock.
		licenseError = error;
	}

	/**
	 * @return true if there is no license key
	 */
	public synchronized boolean isDemo() {
		return StringUtils.isEmpty(licenseKey, true);
	}

	/**
	 * @return true if the license key decodes to a license that is not a demo
	 */
	public boolean isNetworkLicenseCheckRequired() {
		if (isDemo()) {
			return false;
		}
		try {
			// Decodes without verifying, so an expired or disabled key still counts; a key that
			// fails to decode gives false.
			return getLicense(false).getVariant() != License.DEMO_VARIANT;
		} catch (InvalidLicenseException e) {
			return false;
		}
	}

	/**
	 * @return true if the company name or license key changed
	 */
	public synchronized boolean setInfo(String companyName, String licenseKey) {
		// An unchanged pair keeps the decoded license and any stored error.
		if (Objects.equals(this.companyName, companyName) && Objects.equals(this.licenseKey, licenseKey)) {
			return false;
		}
		this.companyName = companyName;
		this.licenseKey = licenseKey;
		// A new name or key drops the decoded license and, unlike setCompanyName and
		// setLicenseKey, also the stored error, so the next getLicense decodes and verifies
		// afresh.
		cachedLicense = null;
		licenseError = null;
		return true;
	}

	public synchronized void setCompanyName(String companyName) {
		if (!Objects.equals(this.companyName, companyName)) {
			this.companyName = companyName;
			cachedLicense = null;
		}
	}

	public synchronized void setLicenseKey(String licenseKey) {
		if (!Objects.equals(this.licenseKey, licenseKey)) {
			this.licenseKey = licenseKey;
			cachedLicense = null;
		}
	}

	public synchronized String getCompanyName() {
		// null reads as empty here and in equals and hashCode.
		return companyName == null ? "" : companyName;
	}

	public synchronized String getLicenseKey() {
		return licenseKey == null ? "" : licenseKey;
	}

	/**
	 * @return one line about the license: registered-to name, variant, order id and expiry, or the demo time left
	 */
	public String getLicenseInfo() {
		License license;
		try {
			// Decoded without verifying, so an expired or disabled license still shows its
			// details; only a decoding failure returns the error message.
			license = getLicense(false);
		} catch (InvalidLicenseException e) {
			return e.getMessage();
		}
		if (isDemo()) {
			// Whole minutes, never below 0: 90.5 minutes into a two-hour demo leaves 29.
			long minutesLeft = Math.max(0, demoTimeoutMillis - (System.currentTimeMillis() - creationTime)) / 60000;
			return "Demo version, " + minutesLeft + " minutes left";
		}
		String info = "Registered to " + license.getRegisteredTo() + ", " + license.getVariantName() + ", order " + license.getOrderID();
		// Long.MAX_VALUE marks a license that never expires, so no date is shown.
		if (license.getExpirationDate() != Long.MAX_VALUE) {
			info += ", expires " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(license.getExpirationDate()));
		}
		return info;
	}

	public synchronized long getDemoTimeoutMillis() {
		return demoTimeoutMillis;
	}

	public synchronized void setDemoTimeoutMillis(long demoTimeoutMillis) {
		this.demoTimeoutMillis = demoTimeoutMillis;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinimumMajorVersion() {
		return minimumMajorVersion;
	}

	public String getVersionName() {
		return versionName;
	}

	public short getStoreNumber() {
		return storeNumber;
	}

	public Date getMajorReleaseDate() {
		return majorReleaseDate;
	}

	public Date getBuildDate() {
		return buildDate;
	}

	/**
	 * Compares version data, company name and key; the decoded license, stored error, demo timeout
	 * and creation time are left out.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Registration that = (Registration) o;
		return majorVersion == that.majorVersion && minimumMajorVersion == that.minimumMajorVersion && storeNumber == that.storeNumber
				&& Objects.equals(versionName, that.versionName) && Objects.equals(majorReleaseDate, that.majorReleaseDate)
				&& Objects.equals(buildDate, that.buildDate) && getCompanyName().equals(that.getCompanyName())
				&& getLicenseKey().equals(that.getLicenseKey());
	}

	@Override
	public int hashCode() {
		return Objects.hash(majorVersion, minimumMajorVersion, versionName, storeNumber, majorReleaseDate, buildDate, getCompanyName(),
				getLicenseKey());
	}
}
