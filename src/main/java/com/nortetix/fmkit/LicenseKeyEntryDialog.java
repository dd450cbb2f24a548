package com.nortetix.fmkit;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * The licence key dialog of a RegisterablePlugin's preferences: the registered-to name and the licence key, OK and
 * Cancel. OK registers as the plug-in's register function does and stores the registration; a key the plug-in refuses
 * shows the refusal and the dialog stays open.
 */
public class LicenseKeyEntryDialog {
    private final Frame owner;
    private final Registration registration;
    private final RegisterablePlugin plugin;
    final JTextField companyField = new JTextField(30);
    /**
     * Not final, because createPanel replaces it on each showDialog with a plain or a password
     * field.
     */
    JTextField keyField;
    final JLabel messageLabel = new JLabel(" ");
    final JButton okButton = new JButton("OK");
    final JButton cancelButton = new JButton("Cancel");
    private JDialog dialog;
    /**
     * Set only by close(). Closing the window another way leaves it unchanged, so it stays false
     * unless OK succeeded.
     */
    boolean result;

    public LicenseKeyEntryDialog(Frame owner, Registration registration, RegisterablePlugin plugin) {
        this.owner = owner;
        this.registration = registration;
        this.plugin = plugin;
        messageLabel.setForeground(Color.RED);
        // OK closes only when ok() accepted the key. A refused key keeps the dialog open with the
        // message shown.
        okButton.addActionListener(e -> {
            if (ok()) {
                close(true);
            }
        });
        cancelButton.addActionListener(e -> close(false));
    }

    /**
     * Shows the modal dialog.
     *
     * @param showLicenseKey false to hide the stored licence key
     * @return true if the user registered with OK, false on Cancel
     */
    public boolean showDialog(boolean showLicenseKey) {
        // The dialog is modal: setVisible(true) blocks until it is disposed, so result is read
        // after the user closed it.
        dialog = new JDialog(owner, plugin.getName() + " Preferences", true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(createPanel(showLicenseKey));
        // Enter presses OK.
        dialog.getRootPane().setDefaultButton(okButton);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
        return result;
    }

    JPanel createPanel(boolean showLicenseKey) {
        companyField.setText(registration.getCompanyName());
        // Rebuilt on each call. The password field masks the stored key when showLicenseKey is
        // false.
        keyField = showLicenseKey ? new JTextField(registration.getLicenseKey(), 30) : new JPasswordField(registration.getLicenseKey(), 30);
        JPanel labels = new JPanel(new GridLayout(0, 1, 6, 6));
        labels.add(new JLabel("Registered to:"));
        labels.add(new JLabel("License key:"));
        JPanel fields = new JPanel(new GridLayout(0, 1, 6, 6));
        fields.add(companyField);
        fields.add(keyField);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(cancelButton);
        buttons.add(okButton);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(messageLabel, BorderLayout.NORTH);
        bottom.add(buttons, BorderLayout.SOUTH);
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel(plugin.getName() + " " + plugin.getVersion().stringVersion + ": " + registration.getLicenseInfo()), BorderLayout.NORTH);
        panel.add(labels, BorderLayout.WEST);
        panel.add(fields, BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Registers with the entered name and key, and stores the registration.
     *
     * @return false, with the refusal shown, if the key was refused
     */
    boolean ok() {
        try {
            // The text is passed as entered, not trimmed.
            plugin.defaultRegister(keyField.getText(), companyField.getText());
        }
        catch (InvalidLicenseException e) {
            messageLabel.setText(e.getMessage());
            // dialog is null when ok() runs without showDialog. pack resizes the dialog to fit the
            // message.
            if (dialog != null) {
                dialog.pack();
            }
            return false;
        }
        // Reached only when defaultRegister threw no InvalidLicenseException.
        plugin.storeRegistration();
        return true;
    }

    private void close(boolean ok) {
        result = ok;
        // Same guard as in ok(): there is no dialog to dispose before showDialog.
        if (dialog != null) {
            dialog.dispose();
        }
    }
}
