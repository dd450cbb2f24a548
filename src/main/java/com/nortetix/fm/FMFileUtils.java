package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Utilities for converting file paths between the regular file system and the FileMaker file system.
 */
public class FMFileUtils
{
    /**
     * Cached boot volume name; null until it has been looked up.
     */
    private static String bootVolumeName = null;
    private static final Logger log = Logger.getLogger(FMFileUtils.class.getName());

    private static final String VOLUMES = "/Volumes";

    private static final String FILEWIN = "filewin:/";
    private static final String FILEMAC = "filemac:";
    private static final String FILELINUX = "filelinux:";

    /**
     * Convert an absolute filename to a FileMaker-style path.
     */
    public static String convertToFileMaker(String file)
    {
        return convertToFileMaker(new File(file));
    }

    /**
     * Convert an absolute filename to a FileMaker-style path.
     */
    public static String convertToFileMaker(File file)
    {
        return convertToFileMaker(file, false);
    }

    /**
     * Convert an absolute filename to a FileMaker-style path.
     *
     * @param leaveProtocol true to prefix the path with the 'filemac:', 'filewin:' or 'filelinux:' protocol.
     */
    public static String convertToFileMaker(File file, boolean leaveProtocol)
    {
        return convertToFileMaker(file, leaveProtocol, false);
    }

    /**
     * Convert an absolute filename to a FileMaker-style path, optionally lower-casing the file name of a non-directory.
     */
    public static String convertToFileMaker(File file, boolean leaveProtocol, boolean lowerCase)
    {
        StringBuilder winPath = new StringBuilder();

        if (Platform.isMac())
        {
            if (leaveProtocol)
                winPath.append(FILEMAC);

            // Paths under /Volumes already begin with a volume name: /Volumes/Data/x becomes
            // /Data/x. Other paths get the boot volume as a prefix: /Users/a with volume Disk
            // becomes /Disk/Users/a.
            if (file.getAbsolutePath().startsWith(VOLUMES))
                winPath.append(file.getAbsolutePath().substring(VOLUMES.length()));
            else
                winPath.append("/").append(getBootVolumeName()).append(file.getAbsolutePath());
        }
        else if (Platform.isLin())
        {
            if (leaveProtocol)
                winPath.append(FILELINUX);

            winPath.append(file.getAbsolutePath());
        }
        else
        {
            if (leaveProtocol)
                winPath.append("filewin:");
            // The leading slash keeps protocol paths in the filewin:/ form that
            // convertFromFileMaker expects. Example: C:\dir\a.fmp12 becomes /C:/dir/a.fmp12.
            winPath.append("/").append(file.getAbsolutePath().replace('\\', '/'));
        }

        // isDirectory is false for paths that do not exist. Lower-casing is skipped when a slash
        // is added here.
        if (file.isDirectory() && !winPath.substring(winPath.length()-1).equals("/"))
            winPath.append("/");
        else if (lowerCase)
        {
            // Last part of path most often (but not always) corresponds to the filename:
            int offset = winPath.lastIndexOf(file.getName());
            if (offset != -1)
                winPath.replace(offset, offset+file.getName().length(), file.getName().toLowerCase());
        }

        return winPath.toString();
    }

    /**
     * Convert a FileMaker-style path to a platform-specific filename, i.e., a path that
     * makes sense when used with Java on the current platform to access the filesystem.
     */
    public static File convertFromFileMaker(String filemakerPath)
    {
        if (filemakerPath.startsWith(FILEMAC))
        {
            // Mac:
            return new File(VOLUMES, filemakerPath.substring(FILEMAC.length()));
        }
        else if (filemakerPath.startsWith(FILEWIN))
        {
            // Windows:
            return new File(filemakerPath.substring(FILEWIN.length()).replace('/', '\\'));
        }
        else if (filemakerPath.startsWith(FILELINUX))
        {
            // Linux:
            return new File(filemakerPath.substring(FILELINUX.length()));
        }
        else
        {
            // A path with no protocol prefix is rejected rather than guessed.
            throw new IllegalArgumentException("Unknown file protocol: " + filemakerPath);
        }
    }

    /**
     * @return Boot volume name determined on Mac by reading the output of <code>ls -l /Volumes</code>,
     * otherwise "C:".
     */
    public static String getBootVolumeName()
    {
        try
        {
            // Lookup failures leave the cache null, so the next call tries again.
            if (bootVolumeName == null)
            {
                log.info("Getting boot volume name...");

                if (Platform.isMac())
                {
                    String[] cmd = {"/bin/ls", "-l", "/Volumes"};
                    Process p = Runtime.getRuntime().exec(cmd);

                    InputStream is = p.getInputStream();

                    BufferedReader lsReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                    String eachLine;

                    while ((eachLine = lsReader.readLine()) != null)
                    {
                        if (eachLine.endsWith(" -> /"))
                        {
                            StringTokenizer st = new StringTokenizer(eachLine);
                            // Skips the eight ls -l fields that come before the name: permissions,
                            // links, owner, group, size, and three date/time fields.
                            for (int n = 0; n < 8; n++)
                            {
                                st.nextToken();
                            }

                            // An empty delimiter set returns the rest of the line, so volume names
                            // that contain spaces stay whole.
                            String temp = st.nextToken("");
                            // Example: " Disk -> /" yields "Disk".
                            bootVolumeName = temp.substring(1, temp.length() - 5); // Skip leading space and trailing " -> /".
                            break;
                        }
                    }
                    p.destroy(); // releases ls and its streams

                    if (bootVolumeName == null)
                        throw new RuntimeException("Couldn't determine boot volume name from ls output");
                }
                else
                {
                    // Outside Mac this is fixed and does not depend on the actual drive.
                    bootVolumeName = "C:";
                }

                log.info("Boot volume name is " + bootVolumeName);
            }

            return bootVolumeName;
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Couldn't get boot volume name", ex);
        }
    }

    public static boolean isFileMakerDatabase(String name)
    {
        String nameLc = name.toLowerCase();
        // Matches the extension without regard to case, so "A.FMP12" counts as a database.
        return nameLc.endsWith(".fmp7") || nameLc.endsWith(".fmp12");
    }
}
