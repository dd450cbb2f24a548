/*
 * Checks on Linux the mapping between local files and FileMaker paths. This covers the filelinux:
 * prefix, lower-casing, a trailing slash for folders, and reading back filemac:, filewin: and
 * prefixed Linux paths.
 */
package com.nortetix.fm;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nortetix.infrastructure.Platform;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FMFileUtilsTest {
    @Test
    void convertsPathsToAndFromFileMaker(@TempDir Path dir) {
        assumeTrue(Platform.isLin());
        File file = dir.resolve("Sales.FMP12").toFile();
        assertEquals("filelinux:" + file, FMFileUtils.convertToFileMaker(file, true));
        // Without the prefix and with the last flag set, the file name comes out lower-cased.
        assertEquals(dir + "/sales.fmp12", FMFileUtils.convertToFileMaker(file, false, true));
        assertEquals("filelinux:" + dir + "/", FMFileUtils.convertToFileMaker(dir.toFile(), true));
        assertEquals(file, FMFileUtils.convertFromFileMaker(FMFileUtils.convertToFileMaker(file, true)));
        // A filemac: path starts with a volume name, which maps under /Volumes, and a path without
        // a known prefix is refused.
        assertEquals(new File("/Volumes/Macintosh HD/a.fmp12"), FMFileUtils.convertFromFileMaker("filemac:Macintosh HD/a.fmp12"));
        assertEquals(new File("C:\\a\\b.fmp12"), FMFileUtils.convertFromFileMaker("filewin:/C:/a/b.fmp12"));
        assertThrows(IllegalArgumentException.class, () -> FMFileUtils.convertFromFileMaker("/a.fmp12"));
        assertTrue(FMFileUtils.isFileMakerDatabase(file.getName()));
        assertFalse(FMFileUtils.isFileMakerDatabase("a.fp5"));
    }
}
