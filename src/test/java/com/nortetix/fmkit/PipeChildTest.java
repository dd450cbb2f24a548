/*
 * Runs a plug-in whose function, exception handler and shutdown all throw, driven through the host
 * script. Checks that the call still returns an empty result, that the process ends, and that both
 * later failures are written to the log.
 */
package com.nortetix.fmkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.fmkit.types.FMType;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PipeChild driven by the host stand-in stubs/filemaker_host.py, with a plug-in that fails. */
public class PipeChildTest {
    public static class FailingPlugin extends Plugin {
        public QuadChar getShortId() { return new QuadChar("TEST"); }
        public String getName() { return "Failing"; }
        public String getHelpText() { return ""; }
        protected VersionInfo getVersion() { return new VersionInfo(1, 1, "1.0", new Date(0)); }
        /**
         * Throws from the exception handler too, so no result can come from it.
         */
        protected FMType handleException(Throwable e, Object[] params) { throw new IllegalStateException("no result", e); }
        public void shutdown() { throw new IllegalStateException("could not shut down"); }

        @FMFunction
        public void failNow() { throw new IllegalArgumentException("failed"); }
    }

    @Test
    void failuresOfThePluginAreLoggedAndFinished(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("META-INF/services"));
        // A ServiceLoader provider file that names FailingPlugin as the Plugin implementation.
        Files.writeString(dir.resolve("META-INF/services/" + Plugin.class.getName()), FailingPlugin.class.getName());
        Files.writeString(dir.resolve("calls.txt"), "FailNow\n");
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/filemaker_host.py", dir.resolve("calls.txt").toString(), dir.toString());
        // The temp folder goes first on the class path, so the plug-in process finds the provider
        // file.
        builder.environment().put("CLASSPATH", dir + File.pathSeparator + System.getProperty("java.class.path"));
        builder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process host = builder.redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        boolean ended = host.waitFor(30, TimeUnit.SECONDS);
        // Kills any processes that are left, whether or not the host ended in time.
        host.descendants().forEach(ProcessHandle::destroy);
        host.destroy();
        // Read before the assertions, so each failure message shows the log.
        String log = Files.readString(dir.resolve("3CHR.log"));
        assertTrue(ended, log);
        // The FailNow call reaches failNow, and its failure leaves an empty result.
        assertEquals("FailNow -> \n", Files.readString(dir.resolve("out.txt")));
        assertTrue(log.contains("no result") && log.contains("could not shut down"), log);
    }
}
