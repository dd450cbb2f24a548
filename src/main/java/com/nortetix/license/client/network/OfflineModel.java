package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;
import com.nortetix.util.PropertiesHolder;

import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

/**
 * Checks a license without the license server: it remembers the license key and the time of the last successful
 * online check, and accepts the license for up to {@link LicenseParams#maxDaysOffline} days after that.
 */
public class OfflineModel {
    private final LicenseParams params;
    private final PropertiesHolder props;
    private final String keyProperty;
    private final String lastCheckProperty;

    public OfflineModel(LicenseParams params, PropertiesHolder props) {
        this.params = params;
        this.props = props;
        // Keyed by store number, so each product keeps its own cached key and check time.
        String prefix = "license." + params.registration.getStoreNumber() + ".";
        this.keyProperty = prefix + "licenseKey";
        this.lastCheckProperty = prefix + "lastOnlineCheck";
    }

    /**
     * Stores the license key as checked online now.
     */
    public void cacheLicense(String licenseKey) throws BackingStoreException {
        props.put(keyProperty, licenseKey);
        // Stored as epoch milliseconds in text; checkRegistration reads it back with
        // Long.parseLong.
        props.put(lastCheckProperty, String.valueOf(System.currentTimeMillis()));
        // Written out before returning, so a store failure reaches the caller as
        // BackingStoreException.
        props.flush();
    }

    /**
     * @param requireNetworkOnActivation true to refuse a license key that was never checked online
     * @throws InvalidLicenseException if the license is not valid, was checked online too long ago, or was never
     *                                 checked online when that is required
     */
    public void checkRegistration(boolean requireNetworkOnActivation) throws InvalidLicenseException {
        Registration registration = params.registration;
        // The license itself is checked first, so an invalid key fails even inside the offline
        // window.
        registration.checkLicense();
        String lastCheck = props.get(lastCheckProperty);
        // A key other than the one last checked online counts as never checked.
        if (lastCheck == null || !registration.getLicenseKey().equals(props.get(keyProperty))) {
            if (requireNetworkOnActivation) {
                throw new InvalidLicenseException("This license key has never been checked with the license server. "
                        + "Please connect to the internet to activate it.", registration.getLicenseKey());
            }
            // When activation is not required, a never-checked key is accepted with no time limit.
            return;
        }
        long millisOffline = System.currentTimeMillis() - Long.parseLong(lastCheck);
        // Fails once more than maxDaysOffline days have passed: with 30 allowed, 30 days and 1 ms
        // fails, and the message says 30 days.
        if (millisOffline > TimeUnit.DAYS.toMillis(params.maxDaysOffline)) {
            throw new InvalidLicenseException("This license key has not been checked with the license server for "
                    + TimeUnit.MILLISECONDS.toDays(millisOffline) + " days. Please connect to the internet.", registration.getLicenseKey());
        }
    }
}
