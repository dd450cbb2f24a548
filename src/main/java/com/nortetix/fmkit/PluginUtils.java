package com.nortetix.fmkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helpers for plug-in functions.
 */
public class PluginUtils {
    /**
     * "key=value" strings as Properties; null or empty strings are skipped.
     */
    public static Properties convertKeyValuesToMap(String[] keyValues) {
        Properties result = new Properties();
        if (keyValues != null) {
            for (String keyValue : keyValues) {
                if (keyValue != null && keyValue.length() > 0) {
                    // Splits at the first "=": "a=b=c" gives key a and value b=c. With no "=", the
                    // value is empty.
                    String[] pair = keyValue.split("=", 2);
                    // Both sides are trimmed, and a later duplicate key replaces an earlier one.
                    result.setProperty(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
                }
            }
        }
        return result;
    }

    /**
     * Java's line breaks as FileMaker's returns.
     */
    public static String convertLineBreaksToFileMaker(String s) {
        // Every \n becomes \r, so \r\n becomes \r\r.
        return s.replace("\n", "\r");
    }

    /**
     * The entries of fmkit.properties on the class path, if there is one, become system properties.
     */
    public static void loadFmkitProperties() throws IOException {
        try (InputStream in = PluginUtils.class.getResourceAsStream("/fmkit.properties")) {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                for (String key : properties.stringPropertyNames()) {
                    // Replaces any existing system property of the same name.
                    System.setProperty(key, properties.getProperty(key));
                }
            }
        }
    }
}
