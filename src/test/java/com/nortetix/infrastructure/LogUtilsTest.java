/*
 * Checks logging helpers that work on the JVM-wide root logger: logging to a temp file and finding
 * it, finding the files of a patterned file handler, finding none in a separate JVM, and reporting
 * system information and localized level names. Because handlers live on the shared root logger,
 * each test removes and closes the handler it added in a finally block so later tests do not see
 * it.
 */
package com.nortetix.infrastructure;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.logging.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogUtilsTest {
    /**
     * The empty name gives the root logger, where the handlers are added and removed.
     */
    private final Logger root = Logger.getLogger("");

    @Test
    void logsToATempFileAndLocatesIt() throws Exception {
        // The process id in the name keeps separate runs from sharing a file.
        File file = LogUtils.enableTempLogging("LogUtilsTest-" + ProcessHandle.current().pid() + ".log");
        try {
            assertTrue(LogUtils.isFileLoggingEnabled());
            assertEquals(file, LogUtils.locateLogFile());
            LogUtils.flush(Logger.getLogger("a.b"));
            assertTrue(Files.readString(file.toPath()).contains("Temporary logging enabled to file " + file));
        } finally {
            // Every FileHandler on the root is removed and closed before the file is deleted, so
            // the checks below see file logging as off.
            for (Handler handler : root.getHandlers()) {
                if (handler instanceof FileHandler) {
                    root.removeHandler(handler);
                    handler.close();
                }
            }
            Files.delete(file.toPath());
        }
        // With the handler gone, the helpers report no file logging and locating a file throws.
        assertFalse(LogUtils.isFileLoggingEnabled());
        assertThrows(FileNotFoundException.class, LogUtils::locateLogFile);
    }

    @Test
    void locatesTheFilesOfAPatternedFileHandler(@TempDir Path dir) throws Exception {
        FileHandler handler = new FileHandler(dir + "/app%u.%g.log");
        root.addHandler(handler);
        try {
            // For the first file, the %u and %g placeholders both expand to 0, giving app0.0.log.
            assertEquals(List.of(dir.resolve("app0.0.log").toFile()), LogUtils.locateLogFiles());
        } finally {
            root.removeHandler(handler);
            handler.close();
        }
    }

    /** Logs to the file args[0] and prints the log files found, in a JVM without the test run's --add-opens. */
    public static void main(String[] args) throws Exception {
        Logger.getLogger("").addHandler(new FileHandler(args[0]));
        // Only this printed list reaches the parent test, which reads standard output.
        System.out.print(LogUtils.locateLogFiles());
    }

    @Test
    void locatesNoFileWhereTheFileHandlerIsClosed(@TempDir Path dir) throws Exception {
        // Runs main in a fresh JVM from the same java.home and class path; standard error is
        // discarded so only the printed list is compared.
        Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), LogUtilsTest.class.getName(), dir + "/app.log")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The empty list printed as [] means that JVM located no log file.
        assertEquals("[]", new String(java.getInputStream().readAllBytes()));
        assertEquals(0, java.waitFor());
    }

    @Test
    void reportsTheSystemAndLocalizedLevels() {
        String info = LogUtils.getSystemInfo();
        assertTrue(info.startsWith("java.version: " + System.getProperty("java.version")), info);
        // The expected text has the external address lookup disabled and a heap size line present.
        assertTrue(info.contains("external IP address: <Lookup disabled>") && info.contains("\nMax heap size is "), info);
        // A localized level name maps back to FINER, and an unknown name gives an empty Optional
        // instead of an exception.
        assertEquals(Optional.of(Level.FINER), LogUtils.localizedStringToLogLevel("MAIS DETALHADO"));
        assertEquals(Optional.empty(), LogUtils.localizedStringToLogLevel("NONSENSE"));
        // Walking up from a child logger ends at the same root instance.
        assertSame(root, LogUtils.getRootLogger(Logger.getLogger("a.b")));
    }
}
