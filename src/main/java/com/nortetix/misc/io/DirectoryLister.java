package com.nortetix.misc.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * <p>Used to read and store directory listings. This is indended to be used in a J2EE environment where
 * you may want to select a range of files based on some criteria. Once you have set the parameters
 * for the files, you can get the list of files, filenames, etc.</p>
 *
 * <p>If you change any parameters, a file scan is automatically performed the next time the user asks for
 * the list of files or file names. To scan the files at a specific time, call <code>scan()</code>.</p>
 *
 * <p>Attributes:
 * <ul>
 * <li>filterInvisibles - if true, invisible files (those that start with a '.') are not listed</li>
 * <li>filterSuffix - only files with the given suffix will be returned</li>
 * <li>rootDirectory - the root directory that will be listed - if this is a relative path, it is
 *      interpreted relative to the current working directory of the JVM
 * <li>dirList - a list of relative paths to subdirectories of the root directory that will be listed.
 *     If an entry is an empty string "", then the root directory is listed.</li>
 * <li>files - a list of File objects that meet the criteria</li>
 * </ul>
 * </p>
 *
 * <p>Methods:
 * <ul>
 * <li>scan - scans the directory structure using the given parameters. By default this is only
 *       generated when a parameter has been changed.</li>
 * </ul>
 * </p>
 */
public class DirectoryLister implements java.io.Serializable {

    private boolean filterInvisibles = false;
    private String filterSuffix = null;
    private List dirList;
    private String rootDirectory = "";

    // runtime fields
    private FilenameFilter fileFilter = null;
    private List files;
    private List fileNames;
    private List fileDescriptions;

    // we scan whenever a property is changed.
    private boolean needs_scan;

    /**
     * The single "" entry lists the root directory itself.
     */
    public DirectoryLister() {
        dirList = new Vector(1);
        dirList.add("");
        needs_scan = true;
    }

    /**
     * Scans the directory structure using the given parameters.
     */
    public void scan() {
        // rebuilt on every scan so that changed filter settings take effect
        if (filterInvisibles || filterSuffix!=null)
            fileFilter = new CustomNameFilter(filterInvisibles, filterSuffix);
        else
            fileFilter = null;

        files = new Vector();
        fileNames = new Vector();
        fileDescriptions = new Vector();
        Iterator en = dirList.iterator();
        String subfolder;
        while (en.hasNext()) {
            subfolder = (String)en.next();
            File javaDir = rootDirectory.length() == 0 ? new File(subfolder) : new File(rootDirectory, subfolder);
            // listFiles returns null when the path is not a readable directory. Such entries are
            // skipped instead of failing the scan.
            File fileArray[] = javaDir.listFiles(fileFilter);
            if (fileArray == null) continue;
            for (int n=0; n<fileArray.length; n++) {
                // The three lists are filled in step, so index i refers to the same file in each
                // of them.
                fileDescriptions.add(new FileDescription(fileArray[n], subfolder));
                files.add(fileArray[n]);
                fileNames.add(fileArray[n].getName());
            }
        }

        needs_scan = false;
    }

    public boolean filterInvisibles() {
        return filterInvisibles;
    }

    public void setFilterInvisibles(boolean input) {
        filterInvisibles = input;
        needs_scan = true;
    }

    public String filterSuffix() {
        return filterSuffix;
    }

    public void setFilterSuffix(String input) {
        filterSuffix = input;
        needs_scan = true;
    }

    public String rootDirectory() {
        return rootDirectory;
    }

    public void setRootDirectory(String input) {
        rootDirectory = input;
        needs_scan = true;
    }

    /**
     * Changing the returned list does not set needs_scan. The change shows up only after a setter
     * or scan() is called.
     */
    public List dirList() {
        return dirList;
    }

    public void setDirList(List input) {
        dirList = input;
        needs_scan = true;
    }

    /** Returns a java.util.List of java.io.File objects. */
    public List files() {
        if (needs_scan)
            scan();

        return files;
    }

    /** Returns a java.util.List of Strings, representing the file names. */
    public List fileNames() {
        if (needs_scan)
            scan();

        return fileNames;
    }

    public List fileDescriptions() {
        if (needs_scan)
            scan();

        return fileDescriptions;
    }

    /**
     * scan() passes this as a FilenameFilter. The File overload applies the same name rules.
     */
    private static class CustomNameFilter implements FileFilter, FilenameFilter,
    Serializable {
        boolean stripInvisibles = false;
        String suffixFilter = null;
        boolean hasSuffix = false;

        public CustomNameFilter(boolean stripInvisibles, String suffixFilter) {

            this.stripInvisibles = stripInvisibles;
            if (suffixFilter != null) {
                // Both the suffix and the names are lowercased, so "TXT" accepts "a.txt".
                this.suffixFilter = suffixFilter.toLowerCase();
                hasSuffix = true;
            }
        }

        public boolean accept(File dir, String name) {
            if (stripInvisibles && name.charAt(0) == '.')
                return false;

            if (hasSuffix) {
                if (name.toLowerCase().endsWith(suffixFilter))
                    return true;
                else
                    return false;
            }
            else
                return true;
        }

        public boolean accept(File pathname) {
            return accept(pathname.getParentFile(), pathname.getName());
        }
    }
}
