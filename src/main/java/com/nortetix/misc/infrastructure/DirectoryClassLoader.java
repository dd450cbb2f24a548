/*
 * Builds a URLClassLoader whose search path is every non-hidden regular file in one directory,
 * followed by the directory itself, so classes and resources are looked up in those files first
 * and in loose files under the directory last.
 */
package com.nortetix.misc.infrastructure;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class DirectoryClassLoader extends URLClassLoader {

    public DirectoryClassLoader(ClassLoader parent, File directory) {
        super(scanDir(directory), parent);
    }

    private static URL[] scanDir(File directory) {
        try {
            File[] files = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden() && !pathname.isDirectory();
                }
            });
            // listFiles returns null when the path is not a readable directory, and the loader
            // then searches only the directory URL.
            if (files == null){
                files = new File[0];
            }

            URL[] urls = new URL[files.length + 1];
            int n;
            for (n = 0; n < files.length; n++) {
                urls[n] = files[n].toURI().toURL();
            }
            urls[n] = directory.toURI().toURL();
            return urls;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
