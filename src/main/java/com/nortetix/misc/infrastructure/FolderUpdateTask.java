/*
 * Runs as a background loop that, every frequency milliseconds, sets the last-modified time of a
 * folder and of everything beneath it to the current time, walking subdirectories recursively.
 */
package com.nortetix.misc.infrastructure;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FolderUpdateTask implements Runnable {
    private static final Logger log = Logger.getLogger(FolderUpdateTask.class.getName());

    private File folderToUpdate;
    private long frequency;

    public FolderUpdateTask (File folderToUpdate, long frequency){
        this.folderToUpdate = folderToUpdate;
        this.frequency = frequency;
    }

    @Override
    public void run() {
        try {
            while ( true ){
                // Runtime failures are logged inside the loop so one bad pass does not end the
                // task; only an interrupt during sleep leaves the loop.
                try {
                    Thread.sleep (frequency);
                    updateFolder (folderToUpdate);
                } catch (RuntimeException e) {
                    log.log (Level.SEVERE, "Unexpected exception while updating /tmp folder", e);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so the code that owns the thread can
            // still see it.
            Thread.currentThread().interrupt();
            log.info("FolderUpdateThread was interrupted; exiting.");
        }
    }

    private void updateFolder(File target) {
        target.setLastModified(System.currentTimeMillis());
        if (target.isDirectory()) {
            File[] files = target.listFiles();
            if (files == null) {
                return;
            }
            for (int n = 0; n < files.length; n++) {
                File eachFile = files[n];
                updateFolder(eachFile);
            }
        }
    }
}
