/*
 * Bundles the registration and connection settings for a LicensePluginModel as eight final fields,
 * each set once by the constructor. getLicensePluginModel compares a new instance with the shared
 * model's params through equals, so a difference in any field closes and replaces the shared
 * model.
 */
package com.nortetix.license.client.network;

import com.nortetix.license.client.Registration;

/**
 * Holds the parameters for a {@link LicensePluginModel}. The class is immutable and
 * implements equals() and hashCode() over all of its fields.
 */
public class LicenseParams {


    /**
     * LicensePluginModel.checkLicense reads this directly to decide whether to start the heartbeat
     * thread.
     */
    final boolean keepConnectionOpen;
    final String fmEnvironment;
    final int maxDaysOffline;
    final boolean updateFromDatabaseOnEveryRequest;
    /**
     * Must be non-null for LicensePluginModel, which calls its methods without checking.
     */
    final Registration registration;
    final String extraInfo;
    /**
     * Passed to OfflineModel.checkRegistration on both the online and the offline path.
     */
    final boolean requireNetworkOnActivation;
    final boolean readResponse;

    public LicenseParams(Registration registration, String extraInfo,
                         boolean keepConnectionOpen, String fmEnvironment,
                         int maxDaysOffline, boolean updateFromDatabaseOnEveryRequest,
                         boolean requireNetworkOnActivation, boolean readResponse) {
        this.registration = registration;
        this.extraInfo = extraInfo;
        this.keepConnectionOpen = keepConnectionOpen;
        this.fmEnvironment = fmEnvironment;
        this.maxDaysOffline = maxDaysOffline;
        this.updateFromDatabaseOnEveryRequest = updateFromDatabaseOnEveryRequest;
        this.requireNetworkOnActivation = requireNetworkOnActivation;
        this.readResponse = readResponse;
    }

    @Override
    public String toString() {
        // Prints six fields; requireNetworkOnActivation and readResponse do not appear.
        return "LicenseParams{" +
                "extraInfo='" + extraInfo + '\'' +
                ", keepConnectionOpen=" + keepConnectionOpen +
                ", fmEnvironment='" + fmEnvironment + '\'' +
                ", maxDaysOffline=" + maxDaysOffline +
                ", updateFromDatabaseOnEveryRequest=" + updateFromDatabaseOnEveryRequest +
                ", registration=" + registration +
                '}';
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance is never equal
        // to a LicenseParams.
        if (o == null || getClass() != o.getClass()) return false;

        LicenseParams params = (LicenseParams) o;

        if (keepConnectionOpen != params.keepConnectionOpen) return false;
        if (maxDaysOffline != params.maxDaysOffline) return false;
        if (updateFromDatabaseOnEveryRequest != params.updateFromDatabaseOnEveryRequest) return false;
        if (requireNetworkOnActivation != params.requireNetworkOnActivation) return false;
        if (readResponse != params.readResponse) return false;
        // Null-safe comparison: two null values count as equal, but null and non-null do not.
        if (extraInfo != null ? !extraInfo.equals(params.extraInfo) : params.extraInfo != null) return false;
        if (fmEnvironment != null ? !fmEnvironment.equals(params.fmEnvironment) : params.fmEnvironment != null)
            return false;
        return !(registration != null ? !registration.equals(params.registration) : params.registration != null);

    }

    public int hashCode() {
        // Each step multiplies by 31 before adding the next field. For example, with null
        // extraInfo, keepConnectionOpen true and null fmEnvironment, the result goes 0, then 1,
        // then 31.
        int result = extraInfo != null ? extraInfo.hashCode() : 0;
        result = 31 * result + (keepConnectionOpen ? 1 : 0);
        result = 31 * result + (fmEnvironment != null ? fmEnvironment.hashCode() : 0);
        result = 31 * result + maxDaysOffline;
        result = 31 * result + (updateFromDatabaseOnEveryRequest ? 1 : 0);
        result = 31 * result + (registration != null ? registration.hashCode() : 0);
        result = 31 * result + (requireNetworkOnActivation ? 1 : 0);
        result = 31 * result + (readResponse ? 1 : 0);
        return result;
    }
}
