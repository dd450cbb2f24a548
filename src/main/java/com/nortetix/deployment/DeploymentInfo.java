package com.nortetix.deployment;

import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * The name, version and release data of a product, read from the file deployment.properties beside a class of the
 * product. Keys (dates as yyyy-MM-dd):
 * <ul>
 * <li>name, shortName: the product's full and short name</li>
 * <li>productCode: the product's code (a short text, sent to the license server)</li>
 * <li>storeNumber: the number of the product in the store (the product code of its license keys)</li>
 * <li>version: the version name, majorVersion: the major version, minimumMajorVersion: the lowest major version
 * whose license keys this version accepts (optional, defaults to majorVersion)</li>
 * <li>majorReleaseDate: the release date of the major version, buildDate (optional): the date of this build</li>
 * <li>commitDate (optional): the date of the source commit, url (optional): the product's web page</li>
 * </ul>
 */
public class DeploymentInfo {
    public static final String FILE_NAME = "deployment.properties";

    /**
     * The first instance that getForClass read. It is volatile so getApplicationInstance sees it
     * without taking the lock.
     */
    private static volatile DeploymentInfo applicationInstance;

    private final Properties props;

    private DeploymentInfo(Properties props) {
        this.props = props;
    }

    /**
     * @param c a class of the product
     * @return the deployment info from the deployment.properties in the package of c
     * @throws IllegalStateException if there is no such file or it can't be read
     */
    public static DeploymentInfo getForClass(Class<?> c) {
        // A relative name resolves against c's package, so the file must sit in that package's
        // directory on the class path.
        URL url = c.getResource(FILE_NAME);
        if (url == null) {
            throw new IllegalStateException("No " + FILE_NAME + " beside " + c.getName());
        }
        Properties props = new Properties();
        try (InputStream in = url.openStream()) {
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + url, e);
        }
        DeploymentInfo result = new DeploymentInfo(props);
        // The first read wins. Later calls return their own instance but never replace this one.
        synchronized (DeploymentInfo.class) {
            if (applicationInstance == null) {
                applicationInstance = result;
            }
        }
        return result;
    }

    /**
     * @return the first deployment info that was read
     * @throws IllegalStateException if none has been read yet
     */
    public static DeploymentInfo getApplicationInstance() {
        DeploymentInfo result = applicationInstance;
        if (result == null) {
            throw new IllegalStateException("No " + FILE_NAME + " has been read");
        }
        return result;
    }

    public String getName() {
        return props.getProperty("name");
    }

    public String getShortName() {
        return props.getProperty("shortName");
    }

    public String getProductCode() {
        return props.getProperty("productCode");
    }

    public short getStoreNumber() {
        // The key must be present. A value outside -32768..32767 throws NumberFormatException.
        return Short.parseShort(props.getProperty("storeNumber").trim());
    }

    public String getVersion() {
        return props.getProperty("version");
    }

    public int getMajorVersion() {
        return Integer.parseInt(props.getProperty("majorVersion").trim());
    }

    public int getMinimumMajorVersion() {
        // Falls back to majorVersion when minimumMajorVersion is absent, e.g. majorVersion=5 alone
        // gives 5.
        return Integer.parseInt(props.getProperty("minimumMajorVersion", props.getProperty("majorVersion")).trim());
    }

    public Date getMajorReleaseDate() {
        return getDate("majorReleaseDate");
    }

    public Date getBuildDate() {
        return getDate("buildDate");
    }

    public Date getCommitDate() {
        return getDate("commitDate");
    }

    public String getURL() {
        return props.getProperty("url");
    }

    /**
     * @return "name version (build date)", or "name version" without a build date
     */
    public String getSummary() {
        String buildDate = props.getProperty("buildDate");
        // Shows the raw buildDate text, not the parsed Date. A missing or blank buildDate leaves
        // off the parentheses.
        return getName() + " " + getVersion() + (StringUtils.isEmpty(buildDate, true) ? "" : " (" + buildDate + ")");
    }

    /**
     * Returns null for a missing or blank value. Anything else must parse as yyyy-MM-dd, or
     * IllegalStateException is thrown.
     */
    private Date getDate(String key) {
        String value = props.getProperty(key);
        if (StringUtils.isEmpty(value, true)) {
            return null;
        }
        try {
            // SimpleDateFormat is not thread-safe, so one is made per call. parse(String) ignores
            // text after the date and uses the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.trim());
        } catch (ParseException e) {
            throw new IllegalStateException("Bad date for " + key + " in " + FILE_NAME + ": " + value, e);
        }
    }
}
