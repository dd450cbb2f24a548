/*
 * Registers the charts plug-in through its licence dialog by setting fields and clicking buttons.
 * A refused key shows the refusal and leaves the registration and preferences unchanged. An empty
 * key accepts the demo and stores the company name, and cancel discards edits.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.fmplugin.ChartPlugin;

import java.util.prefs.Preferences;

import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

/**
 * The preferences' licence key dialog of the charts plug-in, driven through its buttons without showing it.
 */
class LicenseKeyEntryDialogTest {
    @Test
    void okRegistersOrShowsTheRefusalAndCancelChangesNothing() throws Exception {
        // the pom keeps the Java preferences of the tests in target/userPrefs
        Preferences prefs = Preferences.userNodeForPackage(ChartPlugin.class);
        // Clearing the node means no company name from an earlier run is present.
        prefs.clear();
        RegisterablePlugin plugin = new ChartPlugin();
        assertEquals("3CHR1YnYnYn", plugin.getOptionString()); // configurable: FileMaker offers its preferences

        // There is no parent window, and the dialog updates the plug-in's own registration object.
        LicenseKeyEntryDialog dialog = new LicenseKeyEntryDialog(null, plugin.getRegistration(), plugin);
        dialog.createPanel(true);
        dialog.companyField.setText("Someone");
        dialog.keyField.setText("CAAAAAAAAAAAAAAAAAAAAAAAAA");
        // doClick runs the button's listeners at once on this thread, so the results can be
        // checked right after.
        dialog.okButton.doClick();
        assertEquals("Invalid license string.", dialog.messageLabel.getText());
        assertFalse(dialog.result);
        assertEquals("", plugin.getRegistration().getCompanyName());
        assertNull(prefs.get(plugin.companyNamePrefKey(), null));

        dialog.keyField.setText(""); // no key: the demo
        dialog.okButton.doClick();
        assertTrue(dialog.result);
        assertEquals("Someone", plugin.getRegistration().getCompanyName());
        assertEquals("Someone", prefs.get(plugin.companyNamePrefKey(), null));

        LicenseKeyEntryDialog cancelled = new LicenseKeyEntryDialog(null, plugin.getRegistration(), plugin);
        // With false, the key field is a password field.
        cancelled.createPanel(false);
        assertTrue(cancelled.keyField instanceof JPasswordField);
        cancelled.companyField.setText("Someone else");
        // The edited company name must reach neither the registration nor the preferences.
        cancelled.cancelButton.doClick();
        assertFalse(cancelled.result);
        assertEquals("Someone", plugin.getRegistration().getCompanyName());
        assertEquals("Someone", prefs.get(plugin.companyNamePrefKey(), null));
    }
}
