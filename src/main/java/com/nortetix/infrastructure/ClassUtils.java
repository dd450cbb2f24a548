package com.nortetix.infrastructure;

import com.nortetix.shared.ReflectionUtils;
import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Helper methods for finding and dealing with classes.</p>
 *
 */
public class ClassUtils {
    private static final Logger log = Logger.getLogger(ClassUtils.class.getName());

    /**
     * Gets a resource with the name <p>resource</p> that is available through <p>whichClass</p>.
     * @see Class#getResource(String) for further documentation.
     * @param whichClass The class to use in locating this resource.
     * @param resource The name of the resource to fetch.
     * @return The URL of the file requested in <p>resource</p>, or an empty Optional if not found.
     */
    public static Optional<URL> getResource(Class<?> whichClass, String resource) {
        // Class.getResource resolves a name relative to the class's package unless it starts with
        // "/". A missing resource is logged at INFO and returned as empty.
        URL result = whichClass.getResource(resource);
        if (result == null){
            log.info("Could not load resource '" + resource + "' for class: " + whichClass.getName());
        }
        return Optional.ofNullable(result);
    }

    /**
     * Gets a resource as an input stream </p>
     * @see Class#getResourceAsStream(String) for further documentation.
     * @param whichClass The class to use in locating this resource.
     * @param resource The name of the resource to fetch.
     * @return A stream for the resource requested in <p>resource</p>, or an empty Optional if not found.
     */
    public static Optional<InputStream> getResourceAsStream(Class<?> whichClass, String resource) {
        // The caller owns the returned stream and has to close it.
        InputStream result = whichClass.getResourceAsStream(resource);
        if (result == null){
            log.info("Could not load resource '" + resource + "' for class: " + whichClass.getName());
        }
        return Optional.ofNullable(result);
    }

    /**
     * Helper method for inheriting classes to make the InputStream loading a little terser. </p>
     * @see ClassUtils#getResourceAsStream(Class, String) for further documentation about the
     * semantics of <p>whichClass</p>. This will return a literal InputStream (unlike {@link ClassUtils#getResourceAsStream(Class, String)}),
     * making it suitable for internal program resources that are expected to be available.
     * @return A newly opened input stream for the given resource. If this resource does not exist, then throw a
     * RuntimeException
     */
    public static InputStream getResourceAsStreamOrThrow(Class<?> whichClass, String resource) {
        // Logs the missing resource at INFO before throwing, so the failure appears in the log as
        // well as in the exception.
        InputStream result = whichClass.getResourceAsStream(resource);
        if (result == null){
            log.info("Could not load resource '" + resource + "' for class: " + whichClass.getName());
        }
        return Optional.ofNullable(result).orElseThrow( () -> new RuntimeException("Missing resource " + resource + " " +
                "in class loader for " + whichClass.getName()));
    }

    /** Finds the URL of a class by looping over the URLs of the class's own class loader and seeing if the class
     * loads from each one. This is used to find out where a Java class file has come from. The loader that
     * loads this class must be a {@link java.net.URLClassLoader} or this method will throw a ClassNotFoundException
     * @return The URL a Class was loaded from, or null if not found. A way to get
     * a full list of EVERY Java class loader's URLS is to use
     * {@link ClassUtils#dumpAllClassPaths(ClassLoader)}*/
    public static URL urlForClass(Class<?> whichClass) throws ClassNotFoundException {
        String className = whichClass.getName();
        URL result = null;
        try {
            // Casting null succeeds, hence the explicit null check. A non-URLClassLoader raises
            // ClassCastException, which the outer catch turns into ClassNotFoundException.
            URLClassLoader loader = (URLClassLoader) whichClass.getClassLoader();
            if (loader == null){
                // Class loaded from the bootstrap loader, which is a native blob, so we can't return a URL
                throw new ClassNotFoundException("Could not locate URL, because this class is loaded by the " +
                        "bootstrap loader");
            }

            URL[] urls = loader.getURLs();

            // Check each URL the given class could be loaded from and retain the URL that loaded it. If
            // two URLs load this class, the first one in loading order wins
            for (int n = 0; n < urls.length && result == null; n++){
                // Each temporary loader has a null parent, so it searches only this URL; a
                // successful load therefore proves the class is there rather than in a parent
                // loader. The loop stops at the first match.
                URL eachURL = urls[n];

                // Inner try-with-resources block to open a temp class loader based on the current URL and see if
                // our class loads from it. If it does, then we close the class loader and assign the result. The
                // outer loader that was used to find the class will remain open.
                try (URLClassLoader classLoader = new URLClassLoader(new URL[]{eachURL}, null)){
                    // Only succeeds if the class is available at this URL
                    classLoader.loadClass(className);
                    // Assign the result URL that gave the successful class
                    result = eachURL;
                }
                catch (ClassNotFoundException e) {
                    // Not at this URL; try the next one
                }
                catch (NoClassDefFoundError e){
                    // Assume that this was caused by the test class having a runtime dependency on the given URL,
                    // not that it was caused by the URL by failing code that can't be loaded, so this was
                    // actually a success.
                    result = eachURL;
                }
            }
        }
        catch (IOException | ClassCastException e){
            // IOException can only come from closing the temporary loader, yet it is reported with
            // the same message as a failed cast.
            throw new ClassNotFoundException("Could not locate URL, because this class was not loaded by a " +
                    "URLClassLoader");
        }

        // Null when no URL of the loader held the class.
        return result;
    }

    /** Builds a listing of the classpath of the given class loader and all of its parents. If reflection into
     * the JDK internals is blocked, the JarLoader URLs can only be read if the following launch args are used:
     * <p>
     * --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/jdk.internal.loader=ALL-UNNAMED
     * --add-opens java.logging/java.util.logging=ALL-UNNAMED
     * --add-opens java.base/sun.net.www.http=ALL-UNNAMED
     * </p><p>If it fails, it will dump any the information about the class path that it can.</p>
     *
     * @param loader the class loader to dump </p>
     */
    public static String dumpAllClassPaths(@Nullable ClassLoader loader) {
        // Store all the paths to the classes we can load by crawling up through the parent classloaders
        StringBuilder jarsList = new StringBuilder();

        // Empty for the first loader, so the output does not start with a line break.
        String loaderDelim = "";
        // Walks up the parent chain until getParent returns null; the bootstrap loader is never
        // listed, and a null argument yields "".
        while (loader != null){
            jarsList.append(loaderDelim);
            loaderDelim = StringUtils.CR;

            Class<?> loaderClass = loader.getClass();
            String loaderName = loaderClass.getName();

            jarsList.append("=== ClassLoader " + loaderName + " ===" + StringUtils.CR);

            // Keeps discovery order and drops URLs reported both by getURLs and by the internal
            // loaders.
            Set<URL> urls = new LinkedHashSet<>();

            try {
                if (loader instanceof URLClassLoader) {
                    urls.addAll(Arrays.asList(((URLClassLoader) loader).getURLs()));

                    // Also read the URLs of the loader's internal JarLoader/FileLoader entries via reflection.
                    // The field values are only read, never set.
                    try {
                        // Reads the field path ucp.loaders from JDK internals. Any failure here,
                        // including a null list, is caught below, and only the getURLs results are
                        // kept.
                        List<Object> jarLoaders = (List<Object>)
                                ReflectionUtils.getFieldValue(loader, "ucp", "loaders");

                        List<URL> jarLoaderUrls = new ArrayList<>(jarLoaders.size());
                        // Convert all the JarLoader objects to URLs for consumption below
                        for (Object jarLoader : jarLoaders){

                            // The internal classes are matched by name. A JarLoader holds its URL
                            // in csu and a FileLoader in base; other loader types are skipped.
                            if (jarLoader.getClass().getName().contains("URLClassPath$JarLoader")){
                                URL loaderUrl = (URL)ReflectionUtils.getFieldValue(jarLoader, "csu");
                                jarLoaderUrls.add(loaderUrl);
                            }

                            else if (jarLoader.getClass().getName().contains("URLClassPath$FileLoader")){
                                URL loaderUrl = (URL)ReflectionUtils.getFieldValue(jarLoader, "base");
                                jarLoaderUrls.add(loaderUrl);
                            }

                        }
                        urls.addAll(jarLoaderUrls);
                    }
                    catch (Throwable t){
                        // Matched by class name, so no compile-time reference to
                        // InaccessibleObjectException is needed.
                        if (t.getClass().getName().equals("java.lang.reflect.InaccessibleObjectException")){
                            // Reflection is blocked; log the launch args that open it up
                            log.log(Level.WARNING, "Could not retrieve JarLoader URLs for classloader " + loaderName +
                                    " due to reflection being blocked. Add these launch args to fix this:\n" + "--add-opens " +
                                    "java.base/java.net=ALL-UNNAMED" +
                                    " --add-opens java.base/jdk.internal.loader=ALL-UNNAMED" +
                                    " --add-opens java.logging/java.util.logging=ALL-UNNAMED" +
                                    " --add-opens java.base/sun.net.www.http=ALL-UNNAMED"
                            );
                        }
                        else{
                            log.log(Level.WARNING, "Could not retrieve JarLoader URLs", t);
                        }
                    }
                }
                // Test for Ant class loader
                else if (loader.getClass().getName().contains("AntClassLoader")) {
                    // This loader exposes its classpath as one string joined with the platform
                    // path separator.
                    String classpathString = (String) ReflectionUtils.getMethodResult(loader, "getClasspath");

                    String[] classpathElements = classpathString.split(System.getProperty("path.separator"));
                    for (String classpathElement : classpathElements) {
                        urls.add(new File(classpathElement).toURL());
                    }
                } else {
                    // Null marks the loader as unlisted, so it still gets a line in the output
                    // rather than being omitted.
                    urls = null;
                }
            }
            catch (Exception e){
                log.log(Level.WARNING, "Could not generate classpath listing for classloader " + loader, e);
                // A failure drops any URLs already gathered for this loader, not just the ones
                // that failed.
                urls = null;
            }

            if (urls == null){
                jarsList.append("Could not get classpath for class " + loaderName);
            }
            else{
                // Append each jar we found
                String delim = "";
                for (URL url : urls) {
                    jarsList.append(delim).
                            append(url.toExternalForm());
                    delim = StringUtils.CR;
                }
            }

            // Moves to the parent after this loader's entry; its listing is separated from the
            // next by loaderDelim.
            loader = loader.getParent();
        }

        return jarsList.toString();
    }

    /** Simple wrapper to locate a class's file, by getting the URL this class was loaded from. If <p>args</p> is
     * empty, the usage instructions will be printed.
     *
     * @param args An args array whose first element is the fully qualified class name (with .'s separating packages)
     *             of the class to locate. */
    public static void main(String[] args) throws ClassNotFoundException {
        // With no arguments only the usage line is printed and the method returns normally.
        if (args.length == 0){
            System.err.println("Usage: ClassUtils fully.qualified.class.Name");
            return;
        }

        System.out.println(ClassUtils.urlForClass(Class.forName(args[0])));
    }

}
