package com.nortetix.fm;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.nortetix.infrastructure.Platform;
import java.io.File;
import org.junit.jupiter.api.Test;

class FMDirectoryUtilsTest {
    @Test
    void answersTheFixedInstallPathOnLinux() throws Exception {
        assumeTrue(Platform.isLin() && System.getenv("FMS_HOME") == null);
        assertEquals(new File("/opt/FileMaker/FileMaker Server"), FMDirectoryUtils.getFmsHome());
        assertEquals(new File("/opt/FileMaker/FileMaker Server/HTTPServer/Conf"), FMDirectoryUtils.getHtdocsDir());
    }
}
