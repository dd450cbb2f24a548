package com.nortetix.fm;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessUtils;
import com.nortetix.windows.WindowsRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Utilities for finding the FileMaker install directory.
 */
public class FMDirectoryUtils
{
    private static final Logger log = Logger.getLogger(FMDirectoryUtils.class.getName());

    /**
     * Find the directory where the FileMaker Server software is installed. This doesn't attempt to find the distributed
     * computing directory (the directory that contains the saved databases).
     */
    @NotNull
    public static File getFmsHome()
            throws FileNotFoundException
    {
        // check if environment variable is present
        File result = checkResult(System.getenv("FMS_HOME"));
        // The FMS_HOME variable overrides every platform default, but only if it points to a
        // directory that contains the server binary.
        if (result != null) { return result; }

        if (Platform.isMac())
        {
            // first check the standard Library dir:
            result = checkResult("/Library/FileMaker Server/");

            // Otherwise ask the shell for the home directory of the fmserver user
            if (result == null)
            {
                try
                {
                    // The -n stops echo from adding a trailing newline, which would otherwise end
                    // up in the path and make it fail the existence check. If there is no fmserver
                    // user, bash leaves the text unexpanded and checkResult rejects it.
                    String[] echoTildeFMServer = {"/bin/bash", "-c", "/bin/echo -n ~fmserver"};
                    String fmserverHome = new String(ProcessUtils.doShellCommand(echoTildeFMServer, null, null), "utf-8");

                    result = checkResult(fmserverHome);
                }
                catch (Exception ex)
                {
                    log.log(Level.WARNING, "Couldn't use echo ~fmserver to get home directory", ex);
                }
            }

            // check old location with version name
            if (result == null) { result = checkResult("/Library/FileMaker Server 7"); }
        }
        else if (Platform.isLin())
        {
            result = checkResult("/opt/FileMaker/FileMaker Server");
        }
        else
        {
            // check new location without version in the path
            result = checkResult(System.getenv("ProgramFiles")+"\\"+"FileMaker\\FileMaker Server");
            if (result == null) { result = checkResult(System.getenv("ProgramFiles(x86)")+"\\"+"FileMaker\\FileMaker Server"); }

            // check older locations that have version numbers
            if (result == null)
            {
                // Listed newest first, so the loop below returns the newest install that is still
                // present.
                String[] searchVersionNumbers = {
                        "19.9", "19.8", "19.7", "19.6", "19.5", "19.4", "19.3", "19.2", "19.1", "19.0",
                        "18.0",
                        "17.0",
                        "16.0",
                        "15.0",
                        "14.0",
                        "13.0",
                        "12.0",
                        "11.0",
                        "10.0",
                        "9.0",
                        "8.0",
                        "7.0"
                };

                for (String versionNumber : searchVersionNumbers)
                {
                    String registryKey = "HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\" + versionNumber + "\\Services";
                    try
                    {
                        String fmDir = WindowsRegistry.readRegistry(registryKey, "InstallLocation");
                        result = checkResult(fmDir);
                        // A registry path whose binary is missing does not stop the search; the
                        // loop goes on to older versions.
                        if (result != null) { break; }
                    }
                    catch (Exception e)
                    {
                        // A missing key continues the loop; any other error stops the search.
                        if (e.getMessage().contains("unable to find the specified registry key")
                                || e.getMessage().contains("not find registry entry") )
                            log.fine("Could not query registry for location of FileMaker Server using registry key " + registryKey);
                        else
                        {
                            log.log(Level.WARNING, "Unexpected error while querying registry", e);
                            // Older versions are not checked once an unexpected registry error
                            // occurs.
                            break;
                        }
                    }
                }
            }
        }

        if (result == null)
        {
            throw new FileNotFoundException("Could not locate FileMaker Server directory; it may not be installed on this computer");
        }
        else
        {
            return result;
        }
    }

    /**
     * Get the version of the FileMaker Server program files in a given FMS directory. Not implemented; always throws.
     * @param fmsHome FMS home directory.
     * @return FMS version.
     */
    public static String getFMSVersion(File fmsHome) {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Returns the directory only when it exists and contains the server binary for the current
     * platform, otherwise null. Null input also gives null.
     */
    private static File checkResult(String home)
    {
        if (home == null) { return null; }

        File result = new File(home);

        if (result.exists())
        {
            // make sure the server program file is there
            File fmsBinary;

            if (Platform.isMac() || Platform.isLin())
                fmsBinary = new File(result, "Database Server/bin/fmserverd");
            else
                fmsBinary = new File(result, "Database Server\\fmserver.exe");

            if (fmsBinary.exists())
                return result;
        }

        return null;
    }

    /**
     * Get the web server directory inside the FileMaker Server install directory.
     *
     * @return the htdocs directory on Mac, otherwise the Conf directory of the HTTPServer folder.
     */
    public static File getHtdocsDir()
            throws FileNotFoundException
    {
        File fmsHome = getFmsHome();

        File httpServer = new File(fmsHome, "HTTPServer");

        // The directory returned is not checked for existence.
        if (Platform.isMac())
            return new File(httpServer, "htdocs");
        else
            return new File(httpServer, "Conf");
    }
}
