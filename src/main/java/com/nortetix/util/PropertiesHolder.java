package com.nortetix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * A key/value store kept either in a Preferences node or in a properties file.
 */
public class PropertiesHolder {
    /**
     * Exactly one of prefs and file is set; get, put and flush choose the store by testing prefs
     * for null.
     */
    private final Preferences prefs;
    private final File file;
    private final boolean readOnly;
    /**
     * Used only with a file; with prefs it stays empty.
     */
    private final Properties props = new Properties();

    /**
     * @param prefs the node that holds the values; it is synced first, so that values stored by other programs are seen
     */
    public PropertiesHolder(Preferences prefs) throws BackingStoreException {
        prefs.sync();
        this.prefs = prefs;
        this.file = null;
        // A Preferences store is never read-only here.
        this.readOnly = false;
    }

    /**
     * @param file     the properties file that holds the values; it need not exist yet
     * @param readOnly true if {@link #flush()} may not write the file
     * @throws IOException if the file exists and can't be read
     */
    public PropertiesHolder(File file, boolean readOnly) throws IOException {
        this.prefs = null;
        this.file = file;
        this.readOnly = readOnly;
        // A missing file starts with no values; it is created by the first flush that is allowed
        // to write.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                // Properties.load reads the stream as ISO 8859-1 with backslash escapes, and store
                // writes it the same way.
                props.load(in);
            }
        }
    }

    /**
     * @return the value for key, or null if there is none
     */
    public String get(String key) {
        // Both stores answer alike: null when the key is absent.
        return prefs != null ? prefs.get(key, null) : props.getProperty(key);
    }

    public void put(String key, String value) {
        if (prefs != null) {
            // Neither store accepts a null key or value; both throw NullPointerException.
            prefs.put(key, value);
        } else {
            // Held in memory only until flush writes the file.
            props.setProperty(key, value);
        }
    }

    /**
     * Writes the values to the Preferences store or the properties file.
     */
    public void flush() throws BackingStoreException {
        if (prefs != null) {
            // Writes pending changes to the Preferences backing store.
            prefs.flush();
            return;
        }
        if (readOnly) {
            // Refused even when nothing changed; values put in memory stay readable through get.
            throw new BackingStoreException(file + " is read-only");
        }
        // store writes every value held, those loaded at construction included, replacing the
        // whole file.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        } catch (IOException e) {
            // Wrapped so callers catch one exception type for both stores.
            throw new BackingStoreException(e);
        }
    }
}
