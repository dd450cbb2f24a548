/*
 * Checks on Linux how the FileMaker Server install folder is found. With no FMS_HOME variable and
 * no default folder, both lookups throw FileNotFoundException, and a folder holding Database
 * Server/bin/fmserverd is accepted.
 */
package com.nortetix.fm;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nortetix.infrastructure.Platform;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FMDirectoryUtilsTest {
    @Test
    void noServerInstalledOnLinux() throws Exception {
        // Skipped unless the platform is Linux with no FMS_HOME and no default folder, since
        // either could make a lookup succeed.
        assumeTrue(Platform.isLin() && System.getenv("FMS_HOME") == null && !new File("/opt/FileMaker/FileMaker Server").exists());
        assertThrows(FileNotFoundException.class, FMDirectoryUtils::getFmsHome);
        assertThrows(FileNotFoundException.class, FMDirectoryUtils::getHtdocsDir);
    }

    @Test
    void acceptsALinuxInstallDirectory(@TempDir Path home) throws Exception {
        assumeTrue(Platform.isLin());
        Files.createDirectories(home.resolve("Database Server/bin"));
        Files.createFile(home.resolve("Database Server/bin/fmserverd"));
        // checkResult is private, so it is called by reflection, with a null receiver as for a
        // static method.
        Method checkResult = FMDirectoryUtils.class.getDeclaredMethod("checkResult", String.class);
        checkResult.setAccessible(true);
        assertEquals(home.toFile(), checkResult.invoke(null, home.toString()));
    }
}
