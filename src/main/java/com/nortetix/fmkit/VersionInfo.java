/*
 * Holds a plug-in's version in public fields that callers may reassign; toString gives only
 * stringVersion, the text LicenseKeyEntryDialog also shows in its header.
 */
package com.nortetix.fmkit;

import java.util.Date;

/**
 * The version of a plug-in.
 */
public class VersionInfo {
    public int licenseVersion;
    public int minimumLicenseVersion;
    public String stringVersion;
    public Date majorReleaseDate;

    public VersionInfo(int licenseVersion, int minimumLicenseVersion, String stringVersion, Date majorReleaseDate) {
        this.licenseVersion = licenseVersion;
        this.minimumLicenseVersion = minimumLicenseVersion;
        this.stringVersion = stringVersion;
        this.majorReleaseDate = majorReleaseDate;
    }

    public String toString() {
        return stringVersion;
    }
}
