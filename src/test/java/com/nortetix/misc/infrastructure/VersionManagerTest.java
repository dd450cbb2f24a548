/*
 * Checks VersionManager, which runs the registered VersionItem updates above the version stored in
 * the user preferences for this package and then stores the highest one; Step records each run in
 * done and can be made to fail.
 */
package com.nortetix.misc.infrastructure;

import static com.nortetix.misc.infrastructure.VersionItem.DO_UPDATE_FIRST;
import static com.nortetix.misc.infrastructure.VersionItem.DO_UPDATE_MIDDLE;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;
import org.junit.jupiter.api.Test;

class VersionManagerTest {
    /**
     * Version strings of the steps that ran, in the order they ran.
     */
    private final List<String> done = new ArrayList<>();
    /**
     * The empty default never equals done after an add, so no step fails unless a test sets this.
     */
    private List<String> failWhenDone = List.of();

    /** An update that notes its version in done, and fails when done has become failWhenDone. */
    private class Step extends VersionItem {
        Step(String name, float number, int order) {
            super(name, number, new Date(0), "step " + name, order);
        }

        @Override
        public void doUpdate() {
            if (done.add(getVersionString()) && done.equals(failWhenDone)) {
                throw new IllegalStateException("disk full");
            }
        }
    }

    @Test
    void runsTheStepsAfterTheRememberedVersion() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(VersionManagerTest.class);
        prefs.remove("previousVersion");
        try {
            VersionManager manager = new VersionManager(VersionManagerTest.class);
            // The items are given out of order, and 1.5 is marked to run first.
            manager.addItems(new VersionItem[]{new Step("1.0", 1, DO_UPDATE_MIDDLE), new Step("3.0", 3, DO_UPDATE_MIDDLE), new Step("2.0", 2, DO_UPDATE_MIDDLE), new Step("1.5", 1.5f, DO_UPDATE_FIRST)});
            // Version 2 is already registered, so a second item with that number is refused.
            assertThrows(IllegalArgumentException.class, () -> manager.addItem(new Step("again", 2, DO_UPDATE_MIDDLE)));
            assertThrows(VersionManager.VersionMissingException.class, manager::updateToCurrentVersion);
            manager.setPreviousVersion(manager.getFirstVersion());
            // Starting from 1.0, the steps above it run in ascending order; 1.0 itself does not
            // run.
            manager.updateToCurrentVersion();
            assertEquals(List.of("1.5", "2.0", "3.0"), done);
            assertEquals(3f, prefs.getFloat("previousVersion", -1));
            // The stored version is now 3, so nothing newer is due.
            manager.updateToCurrentVersion();
            assertEquals(3, done.size());
            manager.setPreviousVersion(new Step("4.0", 4, DO_UPDATE_MIDDLE));
            // 4.0 is stored but not registered, so reading it back fails.
            assertThrows(VersionManager.WrongVersionException.class, manager::getPreviousVersion);
        } finally {
            prefs.remove("previousVersion");
        }
    }

    @Test
    void runsAFailedLowerUpdateAgainAfterAHigherOneThatRanFirst() throws Exception {
        failWhenDone = List.of("3.0", "2.0");
        Preferences prefs = Preferences.userNodeForPackage(VersionManagerTest.class);
        try {
            VersionManager manager = new VersionManager(VersionManagerTest.class);
            manager.addItems(new VersionItem[]{new Step("1.0", 1, DO_UPDATE_MIDDLE), new Step("2.0", 2, DO_UPDATE_MIDDLE), new Step("3.0", 3, DO_UPDATE_FIRST)});
            // From 1.0, both 2.0 and 3.0 are due, and 3.0 runs first.
            manager.setPreviousVersion(manager.getFirstVersion());
            // 3.0 runs, then 2.0 throws because done is now [3.0, 2.0].
            assertThrows(RuntimeException.class, manager::updateToCurrentVersion);
            // The retry runs 3.0 again before 2.0, which now succeeds because done holds four
            // entries.
            manager.updateToCurrentVersion();
            assertEquals(List.of("3.0", "2.0", "3.0", "2.0"), done);
            assertEquals(3f, prefs.getFloat("previousVersion", -1));
        } finally {
            prefs.remove("previousVersion");
        }
    }
}
