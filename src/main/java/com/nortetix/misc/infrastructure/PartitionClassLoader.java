/*
 * Makes the class requested through loadClass(String) come from a private URLClassLoader over the
 * given URLs, not from this loader's parent. loadClass(String) records the name and asks the
 * delegate. The delegate's parent-first lookup then reaches the overridden two-argument loadClass,
 * which refuses that one name and so forces the delegate to define the class from its URLs. Both
 * methods synchronize on this loader, so the recorded name belongs to one request at a time.
 */
package com.nortetix.misc.infrastructure;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class PartitionClassLoader extends ClassLoader {

    private URLClassLoader delegate;
    private String currentClass;

    public PartitionClassLoader(URL[] urls) {
        setURLArray (urls);
    }

    public PartitionClassLoader() {
        if (getClass().getClassLoader() instanceof URLClassLoader) {
            setURLArray (((URLClassLoader) getClass().getClassLoader()).getURLs());
        } else {
            // Java 9 and later: the application class loader is no URLClassLoader, so take its class path's URLs
            String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
            URL[] urls = new URL[paths.length];
            for (int n = 0; n < paths.length; n++) {
                try {
                    urls[n] = new File(paths[n]).toURI().toURL();
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
            setURLArray (urls);
        }
    }

    private final void setURLArray (URL[] urls){
        // Making this loader the delegate's parent is what routes the delegate's parent-first
        // lookups back into the overridden loadClass.
        this.delegate = new URLClassLoader(urls, this);
    }

    @Override
    public synchronized Class loadClass(String name) throws ClassNotFoundException {
        currentClass = name;
        try {
            return delegate.loadClass(name);
        } catch (ClassNotFoundException e) {
            // Cleared so that the fallback through super.loadClass is not refused by the check in
            // the two-argument loadClass.
            currentClass = null;
            return super.loadClass(name);
        }
    }

    @Override
    protected synchronized Class loadClass(String name, boolean resolve) throws
            ClassNotFoundException {
        // refuse the class currently requested so the delegate has to load it itself
        if (name == currentClass) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
