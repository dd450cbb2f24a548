package com.nortetix.misc.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * <p>A class to prevent multiple servers from writing to a file at the same time.<p> After you create
 * a FileLockDetector, you must obtain ownership by calling obtain(). You must then call release() to
 * free it up again. The advantage to using this class rather than FileLock objects directly is
 * simplicity; this class can automatically determine if a lock is currently writable or lockable.</p>
 */
public class FileLockDetector {

    private File fileToLock;
    private RandomAccessFile randomAccessFile;
    private FileLock lock;

    public FileLockDetector(File fileToLock) {
        this.fileToLock = fileToLock;
    }

    /**
     * Obtain a lock on the object and return whether successful. Sometimes, servers mark files as
     * being no-longer in use but they continue writing to them for a little while. You can specify
     * a number of milliseconds to wait for before returning; you get the lock if no changes were
     * detected during that time, otherwise false is returned.
     */
    public boolean obtain() throws IOException {
        return obtain(0);
    }

    public boolean obtain(int millisecondsToWait) throws IOException {
        // A second obtain() returns true at once, without waiting again.
        if (lock != null) {
            return true; // already have it
        }

        // The file is opened read-only, so only a shared lock (the true argument) can be
        // requested.
        this.randomAccessFile = new RandomAccessFile(fileToLock, "r");
        try {
            // The range 0 to Long.MAX_VALUE covers the whole file even if it grows. tryLock
            // returns null when another program holds a conflicting lock.
            this.lock =
                    this.randomAccessFile.getChannel().tryLock(0, Long.MAX_VALUE, true);
        } catch (IOException | RuntimeException e) {
            // OverlappingFileLockException is a RuntimeException, thrown when this JVM already
            // holds a lock on the file.
            release(); // close the file again, as when the lock is refused
            throw e;
        }

        // Couldn't obtain the lock?
        if (this.lock == null) {
            release();
            return false;
        }

        // If we don't have to wait, we're done
        if (millisecondsToWait == 0) {
            return true;
        }

        // We have to wait, so we make sure that the file is unchanging during this time
        if (isFileBeingModified(millisecondsToWait)) {
            release();
            return false;
        } else {
            return true; // File was not being modified, so success!
        }
    }

    public void release() throws IOException {
        // Can be called when no lock was obtained, because each part is closed only if present.
        if (this.lock != null) {
            this.lock.release();
        }

        if (this.randomAccessFile != null) {
            this.randomAccessFile.close();
        }

        this.lock = null;
        this.randomAccessFile = null;
    }

    private boolean isFileBeingModified(int millisecondsToWait) {
        // Modification time and length are sampled before and after the sleep.
        long mod = fileToLock.lastModified();
        long length = fileToLock.length();

        try {
            Thread.sleep(millisecondsToWait);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        // we're OK if the mod date and the length are the same. Note that a
        // malformed file may cause a problem if the file was changed but the
        // length did not.
        return !((mod == fileToLock.lastModified()) &&
                 (length == fileToLock.length()));
    }
}
