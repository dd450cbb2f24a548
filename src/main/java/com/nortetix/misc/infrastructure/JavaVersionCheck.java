/*
 * Command-line tool that reports the class-file version of classes found in .class files,
 * directories, and JAR or ZIP archives. main walks the arguments left to right, so the -max and
 * -class options only affect the paths that follow them. processFile collects a ClassVersion for
 * each matching class through readClassBytes, sorts them by version and prints those above the
 * maximum as "version name absolutePath" lines. Each path argument, and each file met while
 * walking a directory, is sorted and printed on its own.
 */
package com.nortetix.misc.infrastructure;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JavaVersionCheck {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: pathToJar [-max versionNumber] [-class unqualifiedClassName] filesOrDirectories...");
            System.exit(-1);
        }

        // Left at 0, the filter in processFile hides only versions at or below zero; with -max 50
        // it hides 49.0 and 50.0 but shows 52.0.
        float maxVersion = 0f;
        String className = null;

        for (int n = 0; n < args.length; n++) {
            String arg = args[n];
            if ("-max".equals(arg)) {
                n++;
                maxVersion = Float.valueOf(args[n]);
            } else if ("-class".equals(arg)) {
                n++;
                className = args[n];
            } else {
                File inputFile = new File(arg);
                if (!inputFile.exists()) {
                    System.err.println("File does not exist at " + inputFile.getAbsolutePath());
                    // Exits at the first missing path, after paths earlier in the list have
                    // already been reported.
                    System.exit(-2);
                }
                processFile(inputFile, maxVersion, className);
            }
        }
    }

    private static void processFile(File inputFile, float maxVersion, String className) throws IOException {
        List<ClassVersion> result = new LinkedList<ClassVersion>();
        String filename = inputFile.getName();

        if (filename.endsWith(".class")) {
            // Strips the six characters of ".class"; a standalone file is reported by its file
            // name only, with no package.
            String unqualifiedName = filename.substring(0, filename.length() - 6);

            //handle the case where the user is only reporting on a single class
            if (className == null || className.equals(unqualifiedName)) {
                FileInputStream fileIn = new FileInputStream(inputFile);
                try {
                    readClassBytes(result, unqualifiedName, fileIn);
                } finally {
                    fileIn.close();
                }
            }
        } else if (inputFile.isDirectory()) {
            // Each child gets its own recursive call, which sorts and prints its own results, so
            // this level returns without printing.
            for (File file : inputFile.listFiles()) {
                processFile(file, maxVersion, className);
            }
            return;


        //handle the case where we're going to scan an entire JAR/ZIP.
        } else if (filename.endsWith(".jar") || filename.endsWith(".zip")) {
            JarFile jarFile = new JarFile(inputFile);
            Enumeration<JarEntry> en = jarFile.entries();
            while (en.hasMoreElements()) {
                JarEntry eachEntry = en.nextElement();
                String entryName = eachEntry.getName();

                if (entryName.endsWith(".class")) {
                    String noSuffixName = entryName.substring(0, entryName.length() - 6);
                    // The -class filter matches only the part after the last '/', while the report
                    // keeps the full entry path, such as com/example/Foo for
                    // com/example/Foo.class.
                    String unqualifiedName = noSuffixName.substring(noSuffixName.lastIndexOf('/') + 1);

                    //if a class name is provided, then only consider the given class
                    if (className == null || className.equals(unqualifiedName)) {
                        InputStream inputStream = jarFile.getInputStream(eachEntry);
                        try {
                            readClassBytes(result, noSuffixName, inputStream);
                        } finally {
                            inputStream.close();
                        }
                    }
                }
            }
            jarFile.close();
        } else {
            // Files with any other extension are skipped without a message.
            return;
        }


        Collections.sort(result, new Comparator<ClassVersion>() {
            @Override
            public int compare(ClassVersion o1, ClassVersion o2) {
                return o1.version.compareTo(o2.version);
            }
        });

        StringBuffer sb = new StringBuffer();

        for (ClassVersion entry : result) {
            // A class is shown only if its version is strictly greater than the maximum, so with
            // -max 52 a 52.0 class is skipped.
            if (entry.version <= maxVersion) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(entry.version + " " + entry.classname + " " + inputFile.getAbsolutePath());

        }
        if (sb.length() > 0){
            System.out.println(sb.toString());
        }
    }

    private static void readClassBytes(List<ClassVersion> result, String name, InputStream inputStream) throws IOException {
        byte[] buff = new byte[4];

        // skip the magic number, then read the minor and major version; a shorter file ends the stream first
        if (inputStream.readNBytes(buff, 0, 4) < 4 || inputStream.readNBytes(buff, 0, 4) < 4) {
            throw new EOFException("The class file " + name + " is shorter than 8 bytes");
        }

        // After the second read, buff holds bytes 4 to 7: the minor version in the first two and
        // the major version in the last two. Major 52 and minor 0 give 52.0; minor 3 would give
        // 52.03.
        short intPart = (short) ((buff[2] << 8) + buff[3]);
        short decPart = (short) ((buff[0] << 8) + buff[1]);
        float versionNumber = (float) (intPart + (decPart * .01));
        result.add(new ClassVersion(versionNumber, name));
    }

    private static class ClassVersion {
        /**
         * Boxed so that the sort comparator can use Float.compareTo.
         */
        private Float version;
        private String classname;

        private ClassVersion(float version, String classname) {
            this.version = version;
            this.classname = classname;
        }
    }
}
