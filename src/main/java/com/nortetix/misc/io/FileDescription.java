/*
 * Holds a listed file with the subdirectory it was found under, and joins the two into a relative
 * path, or a relative URL with only the file name encoded.
 */
package com.nortetix.misc.io;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FileDescription implements Serializable {
    public File theFile;
    public String subdirectory;
    public String fileName;

    public FileDescription(File theFile, String subdirectory) {
        this.theFile = theFile;
        this.subdirectory = subdirectory;
        fileName = theFile.getName();
    }

    /** Returns the relative path to the file - the subdirectory followed by the file name. */
    public String relativePath() {
        // No separator is added, so the subdirectory must end with one: "docs/" and "a.txt" give
        // "docs/a.txt".
        return subdirectory + fileName;
    }

    public String relativeUrl() {
        return subdirectory + encode(fileName);
    }

    public String toString() {
        return relativePath();
    }
    
    private static String encode(String input) {
    	try {
			// URLEncoder writes spaces as "+", so "my file.txt" becomes "my%20file.txt".
			return URLEncoder.encode(input, System.getProperty("file.encoding")).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
    }
}
