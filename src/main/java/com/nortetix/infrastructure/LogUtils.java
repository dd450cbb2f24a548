/*
 * Gathers logging and diagnostic helpers around java.util.logging: it finds the files the root
 * logger's handlers write to, can attach an extra temporary file handler, builds a multi-line
 * report of JVM, host, network and memory facts, and maps localized level labels to Level values.
 * Three static caches are shared across calls: the external IP address, the temp log files already
 * enabled, and the label-to-level table read from a resource on first use. getFile picks one file
 * from the list that locateLogFiles builds. getSystemInfo draws on getExternalAddress and
 * getMemoryInfo.
 */
package com.nortetix.infrastructure;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.ReflectionUtils;
import com.nortetix.shared.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LogUtils {
    private static final Logger log = Logger.getLogger(LogUtils.class.getName());
    /**
     * Null until the first getExternalAddress call. A failed lookup stores "<unknown>", so the
     * failure is cached like a real answer.
     */
    private static String externalIpAddress;
    /**
     * Maps each requested file name to the file actually opened, which can differ when the
     * requested path was a directory or not writable.
     */
    private static final Map<String, File> tempLogFiles = new HashMap<>(1);

    public static void main(String[] args) {
        // Prints null when the label is not in the loaded table, because the empty Optional falls
        // back to null.
        Level level = LogUtils.localizedStringToLogLevel("MAIS DETALHADO").orElse(null);
        System.out.println(level);
    }

    /**
     * Only the root logger's handlers are checked, so a FileHandler attached to a named logger is
     * not counted. Subclasses of FileHandler do count.
     */
    public static boolean isFileLoggingEnabled() {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            if (handler instanceof FileHandler) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks from the given logger up through every ancestor to the root, flushing each handler on
     * the way. This happens whether or not a logger passes records to its parents. The argument
     * must not be null.
     */
    public static void flush(@NotNull Logger whichLog) {
        Logger currentLog = whichLog;
        do {
            for (Handler handler : currentLog.getHandlers()) {
                handler.flush();
            }
            currentLog = currentLog.getParent();
        } while (currentLog != null);
    }

    /**
     * Calling again with the same name returns the cached file and adds no second handler.
     */
    public static File enableTempLogging(String filename) throws IOException {
        if (tempLogFiles.containsKey(filename)) return tempLogFiles.get(filename);

        File logFolder;
        if (Platform.current.unixLike) {
            logFolder = new File("/tmp");
        } else {
            logFolder = new File("C:\\Windows\\Temp");
        }
        // Falls back to the helper's temp directory when the platform default is missing or
        // read-only.
        if (! logFolder.exists() || !logFolder.canWrite()) logFolder = IOUtils.findWriteableTempDirectory();
        File logDest = new File(logFolder,filename);
        // An existing directory or read-only file at the target path is swapped for a unique name
        // next to it.
        if (logDest.exists()  && (logDest.isDirectory() || !logDest.canWrite())) logDest = IOUtils.ensureUniqueFilename(logDest,true);
        try {
            FileHandler handler = new FileHandler(logDest.getAbsolutePath());
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
            // The name is recorded only after the handler is attached, so a failed attempt is
            // tried again on the next call.
            tempLogFiles.put(filename,logDest);
            log.info("Temporary logging enabled to file " + logDest.getAbsolutePath());
            return logDest;
        } catch (IOException e) {
            throw new IOException("Could not enable temp logging because a new FileHandler could not be created",e);
        }
    }

    public static File locateLogFile() throws FileNotFoundException {
        // With no date, getFile returns the most recently modified log file.
        return locateLogFile(null);
    }

    public static File locateLogFile(@Nullable Date requestedDate) throws FileNotFoundException {
        List<File> matchingLogFiles = locateLogFiles();
        return getFile(requestedDate, matchingLogFiles);
    }

    /**
     * Inspects the root logger's handlers in order and skips console handlers. The first
     * FileHandler ends the search: the files in its private "files" field that exist on disk are
     * returned at once, so later handlers are never examined. Any other handler is read for
     * "directory" and "prefix" fields, and every file in that directory whose name starts with the
     * prefix is added. If access to private fields is refused, a warning is logged and the files
     * found so far are returned. The finally block flushes only the last handler examined.
     */
    public static List<File> locateLogFiles() {
        List<File> result = new ArrayList<>();

        Handler[] handlers = LogManager.getLogManager().getLogger("").getHandlers();
        Handler whichHandler = null;
        try {
            for (Handler handler : handlers) {
                whichHandler = handler;
                try {
                    Class<? extends Handler> handlerClass = handler.getClass();
                    if (handler instanceof ConsoleHandler) continue;
                    if (handler instanceof FileHandler) {
                        Field filesField = handlerClass.getDeclaredField("files");
                        Field patternField = handlerClass.getDeclaredField("pattern");
                        filesField.setAccessible(true);
                        patternField.setAccessible(true);
                        String pattern = (String)patternField.get(handler);
                        File[] files = (File[]) filesField.get(handler);
                        for (File file : files) {
                            if (file.exists()) result.add(file);
                        }
                        return result;
                    } else {
                        final String directory = (String) ReflectionUtils.getFieldValue(handler, "directory");
                        final String logPrefix = (String) ReflectionUtils.getFieldValue(handler, "prefix");
                        File logDirectory = new File(directory);
                        if (!logDirectory.exists() || !logDirectory.isDirectory()) {
                            log.log(Level.WARNING, "Log directory " + directory + " does not exist, or is not a directory");
                        } else {
                            File[] logFiles = logDirectory.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    return pathname.getName().startsWith(logPrefix);
                                }
                            });
                            // listFiles returns null when the directory can't be read. Both that
                            // case and an empty match move on to the next handler.
                            if (logFiles == null || logFiles.length == 0) continue;
                            result.addAll(Arrays.asList(logFiles));
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // Handler lacks the expected fields; move on to the next handler.
                }
            }
            return result;
        } catch (IllegalAccessException | InaccessibleObjectException e) {
            log.log(Level.WARNING, "Couldn't get log file", e);
            return result;
        }  finally {
            if (whichHandler != null) whichHandler.flush();
        }
    }

    /**
     * Sorts the caller's list in place, oldest modification time first. A null date selects the
     * newest file. Otherwise it selects the first file modified at or after the date, or the
     * newest if none qualifies. Example: files modified at 100, 200 and 300 with a date of 150
     * give 200. A date of 50 gives 100, and a date of 400 gives 300. An empty list throws.
     */
    public static File getFile(Date requestedDate, List<File> logFiles) throws FileNotFoundException {
        logFiles.sort(new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o1.lastModified(), o2.lastModified());
            }
        });

        if (logFiles.size() == 0) throw new FileNotFoundException("Cannot locate any log file");

        if (requestedDate == null) return logFiles.get(logFiles.size() - 1);

        File result = logFiles.get(0);
        for (File logFile : logFiles) {
            result = logFile;
            if (logFile.lastModified() >= requestedDate.getTime()) break;
        }
        return result;
    }

    public static String getSystemInfo() {
        return getSystemInfo(false, false, false);
    }

    public static String getSystemInfo(boolean lookupIpAddress) {
        return getSystemInfo(lookupIpAddress, false, false);
    }

    public static String getSystemInfo(boolean lookupIpAddress, boolean dumpSystemProperties, boolean dumpEnvironmentVariables) {
        String catalinaHome = System.getenv("CATALINA_HOME");
        String catalinaBase = System.getenv("CATALINA_BASE");
        // When CATALINA_HOME is unset, new File(null) throws and the catch keeps the raw values,
        // which print as "null". A failure on the home path also leaves the base path
        // uncanonicalized, since both share one try.
        try {
            catalinaHome = new File(catalinaHome).getCanonicalPath();
            catalinaBase = new File(catalinaBase).getCanonicalPath();
        }
        catch (Exception ignore) {
            // Eat exception.
        }
        String tmpDirPath = System.getProperty("java.io.tmpdir");
        File tmpDir = new File(tmpDirPath);
        // The resource URL shows where this class was loaded from, such as a jar or a classes
        // directory.
        URL classUrl = LogUtils.class.getResource("LogUtils.class");
        String localhostHostname = "<Unknown>";
        String localhostIp = "<Unknown>";
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            localhostIp = inetAddress.getHostAddress();
            localhostHostname = inetAddress.getCanonicalHostName();
        } catch (UnknownHostException e) {
            LogUtils.log.log(Level.WARNING,"Couldn't get local host", e);
        }

        String externalIp;
        // Network access happens only on request, and even then the cached address is reused.
        if (lookupIpAddress) {
            externalIp = getExternalAddress(false);
        } else {
            externalIp = "<Lookup disabled>";
        }

        TimeZone defaultTimeZone = TimeZone.getDefault();
        // The GMT offset is taken at the current instant, so it includes daylight saving when that
        // is in effect.
        String result = "java.version: " + System.getProperty("java.version") +
                " / jvm version: " + System.getProperty("java.vm.version") +
                " / JAVA_JVM_VERSION is " + System.getenv("JAVA_JVM_VERSION") + StringUtils.CR +
                "java.home: " + System.getProperty("java.home") + StringUtils.CR +
                "JVM name: " + System.getProperty("java.vm.name") + StringUtils.CR +
                "Tomcat home directory: " + catalinaHome + "; Tomcat base directory: " + catalinaBase + StringUtils.CR +
                "LogUtils class location: " + classUrl + StringUtils.CR +
                "Operating system info: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " running on " + System.getProperty("os.arch") + " architecture" + " (" + System.getProperty("sun.arch.data.model") + " bit)" + StringUtils.CR +
                "Temp directory: " + tmpDir.getAbsolutePath() + "; exists is " + tmpDir.exists() + "; writeable is " + tmpDir.canWrite() + StringUtils.CR +
                "Working directory: " + System.getProperty("user.dir") + StringUtils.CR +
                "Local hostname: " + localhostHostname + " / local IP address: " + localhostIp + " / external IP address: " + externalIp + StringUtils.CR +
                "User name is " + System.getProperty("user.name") + " and home directory is " + System.getProperty("user.home") + "; writeable is " + (new File(System.getProperty("user.home")).canWrite()) + StringUtils.CR +
                "Locale is " + Locale.getDefault().getDisplayName(Locale.US) + " / File encoding: " + System.getProperty("file.encoding") + " / time zone is " + defaultTimeZone.getID() + " / " + defaultTimeZone.getDisplayName(true, TimeZone.LONG, Locale.US) + "(GMT offset " + defaultTimeZone.getOffset(System.currentTimeMillis()) + " milliseconds )" + StringUtils.CR +
                "Current local time is " + new Date() + StringUtils.CR +
                "Available processors: " + Runtime.getRuntime().availableProcessors() + StringUtils.CR +
        getMemoryInfo();

        // Environment variables always come before system properties, whatever the order of the
        // parameters.
        if (dumpEnvironmentVariables) {
            result += StringUtils.CR + StringUtils.CR + "Environment variables:";
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                result += StringUtils.CR + entry.getKey() + ": " + entry.getValue();
            }
        }
        if (dumpSystemProperties) {
            result += StringUtils.CR + StringUtils.CR + "System properties: ";
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
                result += StringUtils.CR + entry.getKey() + ": " + entry.getValue();
            }
        }
        // Always appended. It prints "null" when the property is unset.
        result += StringUtils.CR + "https.protocols: " + System.getProperty("https.protocols");
        return result;
    }

    public static String getExternalAddress(boolean forceRefresh) {
        if (externalIpAddress == null || forceRefresh) {
            try {
                // The echo URL can be replaced by a system property. Once an address has been
                // cached, no request is made unless forceRefresh is set.
                URLConnection connection = new URL(System.getProperty("com.nortetix.infrastructure.externalAddressUrl", "https://networkcheck.example/EchoServer/info")).openConnection();
                // Wait at most 10 seconds for the connection, and as long for the answer.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // The response is split on newlines and its second line is taken as the address.
                externalIpAddress = IOUtils.urlConnectionAsString(connection).split("\n")[1];
            } catch (IOException e) {
                LogUtils.log.log(Level.WARNING,"Couldn't detect external IP address; forceRefresh: " + forceRefresh, e);
                externalIpAddress = "<unknown>";
            }
        }
        return externalIpAddress;
    }

    public static String getMemoryInfo() {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        Runtime runtime = Runtime.getRuntime();
        long maxMem = runtime.maxMemory();
        long freeMem = runtime.freeMemory();
        long totalMem = runtime.totalMemory();
        // Heap still obtainable: the unused part of the current heap plus the room it can still
        // grow. Example: max 1000, total 400 and free 100 give 1000 - 400 + 100 = 700.
        long availableMem = maxMem - totalMem + freeMem;
        // NumberFormat uses the default locale, so digit grouping follows the host's settings.
        return "Max heap size is " + numberFormat.format(maxMem) + "; free memory is " + numberFormat.format(freeMem) + "; total memory is " + numberFormat.format(totalMem) + "; available memory is " + numberFormat.format(availableMem);
    }

    /**
     * Null means the table has not been loaded. It is filled on the first lookup.
     */
    private static Map<String,Level> localizedLabelToLevel = null;
    /**
     * On first use, reads LevelNames.txt as UTF-8, skipping blank lines and lines starting with
     * "#". Each remaining "label=LEVEL" line maps the trimmed label to Level.parse of the trimmed
     * value. Lookups match the label exactly, and an unknown label gives an empty Optional. If the
     * resource can't be read, this call never returns empty: it parses the input as a standard
     * level name or number, or else returns INFO.
     */
    public static Optional<Level> localizedStringToLogLevel(String logLevelString) {
        if (localizedLabelToLevel == null) {
            try {
                localizedLabelToLevel = new HashMap<>();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(ClassUtils.getResourceAsStream(LogUtils.class,"LevelNames.txt").orElseThrow(() -> new IOException("LevelNames.txt missing from classloader")), StandardCharsets.UTF_8))) {
                    reader.lines().filter(l -> !l.startsWith("#") && !l.trim().isEmpty()).forEach(l -> {
                        String[] split = l.split("=");
                        localizedLabelToLevel.put(split[0].trim(), Level.parse(split[1].trim()));
                    });
                }
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not build international localized list of level names", e);
                // Read the list again next time, rather than keep an empty one.
                localizedLabelToLevel = null;
                try {
                    // Level.parse accepts standard names such as "FINE" and integer values such as
                    // "500".
                    return Optional.of(Level.parse(logLevelString));
                } catch (IllegalArgumentException e2) {
                    return Optional.of(Level.INFO);
                }
            }
        }
        return Optional.ofNullable(localizedLabelToLevel.get(logLevelString));
    }

    /**
     * Climbs parent links to the topmost logger. The parent == log test stops a logger that names
     * itself as its parent from looping forever.
     */
    public static Logger getRootLogger(Logger log) {
        while (true) {
            Logger parent = log.getParent();
            if (parent == null || parent == log) return log;
            log = parent;
        }
    }

}
