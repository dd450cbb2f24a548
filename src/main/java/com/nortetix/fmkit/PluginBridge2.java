package com.nortetix.fmkit;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Joins PipeChild to the plug-in: created at FileMaker's init, it loads the plug-in named by the service entry
 * META-INF/services/com.nortetix.fmkit.Plugin, registers its {@link FMFunction}s with FileMaker (function id =
 * position in name order) and runs FileMaker's calls and events on it.
 */
public class PluginBridge2 {
    private static final Logger log = Logger.getLogger(PluginBridge2.class.getName());

    /** FileMaker 7's plug-in API, the oldest this bridge serves. */
    static final short MIN_API_VERSION = 50;

    private final PipeChild pipeChild;
    private final String logPath;
    private final short apiVersion;
    private final Plugin plugin;
    private final List<PluginFunction> functions = new ArrayList<>();

    public PluginBridge2(PipeChild pipeChild, String pathInfo, String logPath, short applicationType, short apiVersion, String versionString, long instanceId, boolean unsafeCalls, long threadId) throws BadApiVersionException {
        this.pipeChild = pipeChild;
        this.logPath = logPath;
        this.apiVersion = apiVersion;
        if (apiVersion < MIN_API_VERSION) {
            throw new BadApiVersionException("Plug-in API version " + apiVersion + " of " + versionString + " is older than " + MIN_API_VERSION);
        }
        plugin = ServiceLoader.load(Plugin.class).findFirst().orElseThrow(() -> new IllegalStateException("No plug-in is named in META-INF/services/" + Plugin.class.getName()));
        plugin.setApplicationType(applicationType);
        if (!plugin.isVersionCompatible(apiVersion, applicationType)) {
            throw new BadApiVersionException(plugin.getName() + " does not run with plug-in API version " + apiVersion + " and application type " + applicationType);
        }
        plugin.init(this, true);

        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(FMFunction.class)) {
                PluginFunction function = new PluginFunction(plugin, method);
                if (plugin.customizeFunction(function)) {
                    functions.add(function);
                }
            }
        }
        functions.sort(Comparator.comparing(PluginFunction::getName));
        for (short id = 0; id < functions.size(); id++) {
            final short functionId = id;
            final PluginFunction function = functions.get(id);
            int errorCode = pipeChild.callback(CodeToParent.registerFunction, threadId, out -> {
                out.writeShort(functionId);
                out.writeUTF16String(function.getName());
                out.writeUTF16String(function.getPrototype());
                out.writeShort(function.getMinParams());
                out.writeShort(function.getMaxParams());
            }, JackInputStream::readInt);
            if (errorCode != 0) {
                log.warning("FileMaker did not register " + function + ": error " + errorCode);
            }
        }
        log.info("Registered " + functions.size() + " functions of " + plugin);
    }

    public short getApiVersion() {
        return apiVersion;
    }

    public File getLogFile() {
        return new File(logPath, plugin.getShortId() + ".log");
    }

    public short doFunction(short functionId, long[] params, long resultHolderToken, boolean unsafeCalls, long threadId, long sessionId, long fileId, boolean isGui) {
        PluginFunction function = functions.get(functionId);
        PluginContext context = new PluginContext(pipeChild, function, params, resultHolderToken, threadId);
        plugin.pushContext(context);
        try {
            Object[] convertedParams = null;
            Exception paramConvertException = null;
            try {
                convertedParams = function.convertParameters(context.getParameterValues());
            }
            catch (Exception e) {
                paramConvertException = e;
            }
            plugin.invokeFunctionNoErrors(function, context, convertedParams, paramConvertException, isGui ? GuiMode.Swing : GuiMode.None);
        }
        finally {
            plugin.popContext();
        }
        return 0;
    }

    public void onSessionEnd(long sessionId, long threadId) {
        plugin.onSessionEnd();
    }

    public void onFileClose(long sessionId, long fileId) {
        plugin.onFileClose(fileId);
    }

    public void onThreadEnd(long threadId) {
        log.fine("Parent thread " + threadId + " ended");
    }

    public void fmxShutdown(boolean unsafeCalls, long threadId) {
        try {
            plugin.shutdown();
        }
        catch (IOException e) {
            log.log(Level.WARNING, "Could not shut down " + plugin, e);
        }
    }

    public void fmxIdle(short idleState, boolean unsafeCalls, long threadId, long sessionId) {
        if (plugin instanceof IdleHandler) {
            plugin.pushContext(new PluginContext(pipeChild, null, new long[0], 0, threadId));
            try {
                ((IdleHandler) plugin).doIdle(idleState);
            }
            finally {
                plugin.popContext();
            }
        }
    }

    public void showErrorDialog(String pluginName, String lastErrorString, int errorLevel, boolean isExpired, long sessionId, long threadId) {
        log.info("Error dialog for " + pluginName + ": " + lastErrorString);
    }

    public void fmxDoAppPreferences(boolean unsafeCalls, long threadId) {
        log.info("Preferences of " + plugin + " asked for");
    }
}
