/*
 * Holds application settings as one shared Properties object that combines a loaded properties
 * resource, optional defaults, command-line arguments and an optional lookup function. One of the
 * init methods creates the shared instance once, and getSharedInstance returns it, creating a
 * plain one if none exists yet. getProperty resolves a key in a fixed order: a "-key" argument
 * first, then the loaded properties and defaults, then the lookup function, whose answers are
 * cached. applySettings pushes these values into an object's bean setters that take one String,
 * first from properties and then from arguments.
 */
package com.nortetix.core;

import com.nortetix.io.IOUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Manages system-widely accessible simple settings.
 * <p/>
 * Example of settings:
 * <ul><li>temporary directory</li><li>application arguments</li><li>overridden properties by arguments</li></ul>
 * <p/>
 * Example of invocation:
 * <pre><code>
 *      public static void main(String[] args) {
 *          AppSettings settings = AppSettings.init(MyMainClass.class, "myproperties.properties", null, args);
 *          AppSettings.getSharedInstance().applySettings(this);
 *      }
 *
 * </code></pre>
 */
public class AppSettings extends Properties {

    private static final Logger log = Logger.getLogger(AppSettings.class.getName());
    /**
     * Sentinel stored for keys the lookup function could not resolve, so that function runs at
     * most once per key; getProperty turns it back into null for callers.
     */
    private final static String
            MISSING = "NO_PROPERTY_DEFINED";
    private final String[] args;
    /**
     * Upper bound for scanning argument keys. It is one less than the argument count, so a key in
     * the last position, which has no value after it, is never matched. For three args it is 2;
     * with no args it is 0 or -1 and the scan does nothing.
     */
    private final int argKeyLength;
    private static AppSettings sharedInstance;
    private final Function<String, String> lookupFunction;

    /**
     * @param mainClass          main class or any other class with a resource stream.
     * @param propertiesFilename resource path of the properties file, resolved against mainClass.
     * @param defaults           java objects'defaults
     * @param args               application args; expected to passed from the main() function.
     */
    public static AppSettings init(Class<?> mainClass, String propertiesFilename, Properties defaults, @NotNull String[] args) {
        InputStream is;
        // A null class or file name means no resource is loaded, only defaults and args; a named
        // resource that cannot be found is rejected instead.
        if (mainClass == null || propertiesFilename == null) {
            is = null;
        } else {

            is = mainClass.getResourceAsStream(propertiesFilename);

            if (is == null) {
                throw new IllegalArgumentException("Could not load input stream for file " + propertiesFilename);
            }
        }
        try {
            return init(is, defaults, args);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The stream is closed after loading whether init succeeds or throws, including when
            // it throws because an instance already exists.
            if (is != null) {
                IOUtils.closeQuietly(is);
            }
        }
    }

    public static AppSettings init(InputStream inputStream, Properties defaults, String[] args) throws IOException {
        if (sharedInstance != null) {
            throw new IllegalStateException("init() cannot be called more than once.");
        }
        sharedInstance = new AppSettings(inputStream, defaults, args, null);
        return sharedInstance;
    }

    public static AppSettings init() {
        return init(null);
    }

    public static AppSettings init(Function<String, String> lookupFunction) {
        if (sharedInstance != null) {
            throw new IllegalStateException("init() cannot be called more than once.");
        }
        try {
            sharedInstance = new AppSettings(null, null, null, lookupFunction);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return sharedInstance;
    }

    public static AppSettings getSharedInstance() {
        if (sharedInstance == null) {
            log.log(Level.WARNING, "AppSettings.init() was not called. This can be ignored, but it is preferable to call it explicitly, to avoid threading issues.", new RuntimeException("Stack trace only"));
            // Creates an instance with no properties, args or lookup function; the warning carries
            // a stack trace so the calling code can be found.
            init();
        }
        return sharedInstance;
    }

    private AppSettings(InputStream inputStream, Properties defaults, String[] args, Function<String, String> lookupFunction) throws IOException {
        // Defaults become the Properties fallback table, seen by getProperty and propertyNames but
        // not by the inherited containsKey.
        super(defaults);
        if (inputStream != null) {
            load(inputStream);
        }
        this.args = args;
        this.argKeyLength = args == null ? 0 : args.length - 1;
        this.lookupFunction = lookupFunction;
    }

    public String[] getApplicationArgs() {
        return args;
    }


    public void applySettings(Object o) {
        try {
            // Setters are keyed by lowercased property name, so property and argument names match
            // regardless of case. Properties are applied before arguments, so a "-name value"
            // argument calls its setter last and its value is the one kept.
            Map<String, Method> setters = scanSetters(o.getClass());
            applyProperties(o, setters);
            applyArgs(o, setters);
        } catch (IllegalAccessException | IntrospectionException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private Map<String, Method> scanSetters(Class<?> c) throws IntrospectionException {
        BeanInfo beanInfo = Introspector.getBeanInfo(c);
        PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
        Map<String, Method> result = new HashMap<>(properties.length);
        for (PropertyDescriptor descriptor : properties) {
            Method writer = descriptor.getWriteMethod();
            if (writer != null) {
                result.put(descriptor.getName().toLowerCase(), writer);
            }
        }
        return result;
    }

    private void applyProperties(Object o, Map<String, Method> setters) throws IllegalAccessException, InvocationTargetException {
        Enumeration<?> e = propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = getProperty(key);
            Method writer = setters.get(key.toLowerCase());
            // Only setters taking exactly one String are called; keys without such a setter are
            // skipped silently.
            if (writer != null && takesOneStringParam(writer) && value != null) {
                writer.invoke(o, value);
            }
        }
    }

    private void applyArgs(Object o, Map<String, Method> setters) throws IllegalAccessException, InvocationTargetException {
        if (args == null) {
            return;
        }
        for (int n = 0; n < args.length; n++) {
            // A token starting with '-' is a key. If a usable setter exists and a value follows,
            // that value is passed and skipped with ++n. An unmatched key skips nothing, so the
            // next token is examined as an argument itself.
            if (args[n].charAt(0) == '-') {
                String key = args[n].substring(1).toLowerCase();
                Method writer = setters.get(key);
                if (writer != null && takesOneStringParam(writer) && n + 1 < args.length) {
                    String value = args[++n];
                    writer.invoke(o, value);
                }
            }
        }
    }

    private boolean takesOneStringParam(Method writer) {
        return writer.getParameterTypes().length == 1 && writer.getParameterTypes()[0] == String.class;
    }


    @Override
    public synchronized boolean containsKey(Object key) {
        // Also true for keys supplied only by arguments, defaults or the lookup function; this may
        // call the lookup function and cache its result.
        return super.containsKey(key) || getProperty(key.toString()) != null;
    }

    @Override
    public String getProperty(String key) {
        // Arguments win over stored values. For args {"-Port", "8080"}, getProperty("port")
        // searches for "-port", finds "8080" and returns the first value found.
        String[] parameters = launchParamsAfterKey("-" + key);
        String result;
        if (parameters.length > 0) {
            result = parameters[0];
        } else {
            result = super.getProperty(key);
        }
        if (MISSING.equals(result)) {
            result = null;
        } else if (result == null && lookupFunction != null) {
            result = lookupFunction.apply(key);
            setProperty(key, result == null ? MISSING : result);
        }
        return result;
    }

    public String[] launchParamsAfterKey(String key) {
        LinkedList<String> result = new LinkedList<>();
        // Matching ignores case, and every occurrence is collected. For {"-a", "1", "-a", "2"} the
        // bound is 3: i=0 adds "1" and jumps to 2, i=2 adds "2", giving ["1", "2"].
        key = key.toLowerCase();
        for (int i = 0; i < argKeyLength; i++) {
            String eachParam = args[i].toLowerCase();
            if (eachParam.equals(key)) {
                result.add(args[++i]);
            }
        }
        return result.toArray(new String[0]);
    }

    @Override
    public Object setProperty(@NotNull String key, String value) {
        // Properties is a Hashtable, which throws NullPointerException on null values, so a null
        // value is logged and nothing is stored.
        if (value == null) {
            log.config("You cannot store a null value in AppSettings (key is " + key + "); ignoring.");
            return null;
        } else {
            return super.setProperty(key, value);
        }
    }

    public File getTempDir() {
        // Properties.getProperty(key, default) goes through the overridden getProperty and falls
        // back to the JVM temp directory when "tempFilesDir" resolves to null.
        return new File(getProperty("tempFilesDir", System.getProperty("java.io.tmpdir")));
    }

    public boolean getBoolean(String key) {
        // A missing key gives null, which parses as false; only "true" in any case gives true.
        return Boolean.parseBoolean(getProperty(key));
    }

}
