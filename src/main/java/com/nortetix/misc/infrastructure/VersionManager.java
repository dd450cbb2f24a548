package com.nortetix.misc.infrastructure;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

/**
 * A class to manage version upgrades for another application. To use VersionManager, you need to do
 * two things. The first is to create a new VersionItem for each released version of your app. In
 * your main App class, you need to create a new VersionManager instance. You will then add your new
 * VersionItems to the VersionManager. After this is done, you can simply call
 * updateToCurrentVersion() to automatically process any pending updates. In general, you will only
 * call updateToCurrentVersion() once when your app starts up.
 *
 * @see VersionItem
 */
public class VersionManager {
    private static final Logger log =
        Logger.getLogger(VersionManager.class.getName());

    private Class versionedClass;

    private static final String PREV_VERSION = "previousVersion";
    private SortedMap<Float, VersionItem> versionMap;

    /**
     * The class chooses the per-user Preferences node that holds the last installed version
     * number, so it may not be null.
     */
    public VersionManager(Class versionedClass) {
        if (versionedClass == null) {
            throw new IllegalArgumentException(
                    "You cannot pass a null versionedClass to the constructor.");
        }
        this.versionedClass = versionedClass;
        // Keys are kept in ascending numeric order, so firstKey() is the oldest version and
        // lastKey() is the newest.
        versionMap = new TreeMap<Float, VersionItem>(new Comparator<Float>() {

            public int compare(Float o, Float o1) {
                return o.compareTo(o1);
            }
        });
    }

    /**
     * Add the given VersionItem to the version upgrade process. Versions are auto-sorted as they are
     * added.
     */
    public final void addItem(VersionItem item) {
        // getPreviousVersionNumber() reads -1 as "no version stored", so an item numbered -1 could
        // never be told apart from a missing value.
        if (item.getVersionNumber() == -1) {
            throw new IllegalArgumentException(
                    "You cannot use -1 as a version number; it is a "
                            + "reserved value.");
        }
        // Without this check, put() would silently replace the earlier item that has the same
        // number.
        if (this.getVersion(item.getVersionNumber()) != null) {
            throw new IllegalArgumentException(
                "You may not add the same VersionItem ("+item.getVersionNumber()+") twice.");
        }
        versionMap.put(item.getVersionNumber(), item);
    }

    /**
     * Add the given VersionItems to the version upgrade process. This method simply calls addItem on
     * each item.
     * @param items The array of VersionItem objects to add.
     */
    public final void addItems(VersionItem[] items) {
        for (int n = 0; n < items.length; n++) {
            this.addItem(items[n]);
        }
    }

    /** @return the VersionItem with the highest version number that has been added to this VersionManager. */
    public final VersionItem getCurrentVersion() {
        // lastKey() throws NoSuchElementException if no item has been added yet.
        return this.versionMap.get(this.versionMap.lastKey());
    }

    /** @return the VersionItem with the lowest version number that has been added to this VersionManager. */
    public final VersionItem getFirstVersion() {
        return this.versionMap.get(this.versionMap.firstKey());
    }

    /**
     * @return a string representing the current version number and the date associated with that
     *         version. This is designed to be printed in an about box and similar places.
     */
    public final String getCurrentVersionNumberAndDate() {
        Format dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return this.getCurrentVersion().getVersionNumber() + " : " + dateFormat.format(
            this.getCurrentVersion().getVersionDate());
    }

    /**
     * @return a string representing the current version string and the date associated with that
     *         version. This is designed to be printed in an about box and similar places.
     */
    public final String getCurrentVersionStringAndDate() {
        Format dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return this.getCurrentVersion().getVersionString() + " : " + dateFormat.format(
            this.getCurrentVersion().getVersionDate());
    }

    /**
     * Cycles through each version item in the system and invoke doUpdate() on those items that
     * occur after the previously installed version.
     */
    public final void updateToCurrentVersion() throws VersionMissingException {
        // Throws VersionMissingException when nothing is stored yet, and WrongVersionException
        // when the stored number matches no added item.
        VersionItem previousVersion = getPreviousVersion();
        // Comparing by identity works because both items come out of versionMap.
        if (previousVersion == this.getCurrentVersion()) {
            log.log(Level.INFO, "No update is necessary - already up-to-date.");
            return;
        }

        Collection<VersionItem> values = versionMap.values();
        VersionItem[] versions = values.toArray(new VersionItem[values.size()]);
        // Items run in order of update execution order, and by version number only on a tie, so an
        // item can run before one with a lower number.
        Arrays.sort(versions,
                    new Comparator<VersionItem>() {

                        public int compare(VersionItem o,VersionItem o1) {
                            VersionItem v = o;
                            VersionItem v1 = o1;
                            int out = v.getUpdateExecutionOrder()
                                - v1.getUpdateExecutionOrder();
                            if (out == 0) {
                                out = v.getVersionNumber() > v1.getVersionNumber() ?
                                      1 : -1;
                            }
                            return out;
                        }
                    });

        log.info("Upgrading from " + previousVersion.getVersionString()
                        + " to new version "
                        + this.getCurrentVersion().getVersionString());

        // The versions after the previous one whose updates have not run yet
        SortedMap<Float, VersionItem> pending = new TreeMap<Float, VersionItem>(versionMap.tailMap(Math.nextUp(previousVersion.getVersionNumber())));
        // Ends up as the current version's number: the stored previous version is a key below
        // lastKey(), so at least the current item runs.
        float newVersion = 0;
        for (VersionItem version : versions) {
            VersionItem eachVersion = version;
            // Skip versionItems that occurred in previous builds.
            if (eachVersion.getVersionNumber()
                    <= previousVersion.getVersionNumber()) {
                continue;
            }

            // Printed without a newline so that the log line for this item follows on the same
            // line.
            System.out.print(eachVersion.userPresentableDescription()
                                       + "... ");

            try {
                eachVersion.doUpdate();
            } catch (Exception e) {
                // A failed update stops the run, and the stored number stays at the last point
                // below which every update has finished.
                throw new RuntimeException(e);
            }
            log.info("update " + eachVersion.toString() + " done");
            // Remember the highest version up to which every update has run, so that a lower one still pending runs on the next start
            pending.remove(eachVersion.getVersionNumber());
            // Example: previous 1.0, and items 1.3, 1.1, 1.2 run in that order. The stored value
            // is then 1.0, then 1.1, then 1.2. headMap is never empty, because the previous
            // version is a key below every pending one.
            setPreviousVersionNumber(pending.isEmpty() ? eachVersion.getVersionNumber() : versionMap.headMap(pending.firstKey()).lastKey());
            newVersion = Math.max(newVersion, eachVersion.getVersionNumber());
        }
        // After the loop every update has run, so the highest version processed is stored.
        setPreviousVersionNumber(newVersion);

        log.info("Finished upgrade.");
    }

    public final VersionItem getPreviousVersion() throws VersionMissingException {
        float prevNumber = getPreviousVersionNumber();
        VersionItem result = getVersion(prevNumber);
        if (result == null) {
            throw new WrongVersionException(prevNumber, this.getCurrentVersion().
                                            getVersionNumber(), getVersionHistory());
        }
        return result;
    }

    public final void setPreviousVersion(VersionItem previousItem) {
        setPreviousVersionNumber(previousItem.getVersionNumber());
    }

    public final Class getVersionedClass() {
        return versionedClass;
    }

    /**
     * The value lives in the user Preferences node for the versioned class's package, and -1 marks
     * an absent key.
     */
    protected float getPreviousVersionNumber() throws VersionMissingException {
        Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());

        float previousVersion = prefs.getFloat(PREV_VERSION, -1);
        if (previousVersion == -1) { throw new VersionMissingException(
                "Couldn't determine previous version number"); }
        return previousVersion;
    }

    protected void setPreviousVersionNumber(float input) {
        Preferences prefs = Preferences.userNodeForPackage(getVersionedClass());
        prefs.putFloat(PREV_VERSION, input);
    }

    private VersionItem getVersion(float versionNumber) {
        return versionMap.get(versionNumber);
    }

    public final String getVersionHistory() {
        StringBuffer result = new StringBuffer();
        List<VersionItem> itemList = new ArrayList<VersionItem>(versionMap.values());
        // Reversed so that the newest version is listed first.
        Collections.reverse(itemList);
        Iterator it = itemList.iterator();
        if (it.hasNext()) {
            result.append(((VersionItem)it.next()).userPresentableDescription());
        }
        while (it.hasNext()) {
            result.append("\n"+((VersionItem)it.next()).userPresentableDescription());
        }
        return result.toString();
    }

    /**
     * Unchecked. It carries the version history, and toString() appends that history to the
     * message.
     */
    public static final class WrongVersionException extends RuntimeException {
        private static final long serialVersionUID = 2733340328353251318L;
        private String versionHistory;

        public WrongVersionException(float versionFound, float thisVersion,
                                     String versionHistory) {
            super("Previous version number is " + versionFound +
                  ", which does match any of the VersionItems added to this manager. " +
                  "The current version in the application code is " +
                  thisVersion + ". " + "You may be running an old version of the application.");
            this.versionHistory = versionHistory;
        }

        public String getVersionHistory() {
            return versionHistory;
        }

        public String toString() {
            return super.toString() + "\n" + versionHistory;
        }
    }

    /**
     * Checked. Thrown when no previous version number has been stored for the versioned class.
     */
    public static final class VersionMissingException extends Exception {
        private static final long serialVersionUID = 8698410055717895382L;

        public VersionMissingException(String s) {
            super(s);
        }
    }
}
