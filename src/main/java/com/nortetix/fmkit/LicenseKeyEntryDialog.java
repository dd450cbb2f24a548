package com.nortetix.fmkit;

import com.nortetix.license.client.Registration;

import java.awt.Frame;

/**
 * The licence key dialog of a RegisterablePlugin's preferences (issue 5); until it is written it shows nothing
 * and returns false, as Cancel would.
 */
public class LicenseKeyEntryDialog {
    public LicenseKeyEntryDialog(Frame owner, Registration registration, RegisterablePlugin plugin) {
    }

    public boolean showDialog(boolean showLicenseKey) {
        return false;
    }
}
