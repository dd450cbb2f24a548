package com.nortetix.misc.infrastructure;

import java.net.URL;
import java.net.URLClassLoader;

public class PartitionClassLoader extends ClassLoader {

    private URLClassLoader delegate;
    private String currentClass;

    public PartitionClassLoader(URL[] urls) {
        setURLArray (urls);
    }

    public PartitionClassLoader() {
        setURLArray (((URLClassLoader) getClass().getClassLoader()).getURLs());
    }

    private final void setURLArray (URL[] urls){
        this.delegate = new URLClassLoader(urls, this);
    }

    @Override
    public synchronized Class loadClass(String name) throws ClassNotFoundException {
        currentClass = name;
        try {
            Class result = delegate.loadClass(name);
            return result;
        } catch (ClassNotFoundException e) {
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
