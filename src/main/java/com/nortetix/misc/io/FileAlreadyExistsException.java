package com.nortetix.misc.io;

import java.io.FileNotFoundException;

/**
 * When a file cannot be created because it already exists.
 */
public class FileAlreadyExistsException extends FileNotFoundException
{

    /**
     * Extends FileNotFoundException, so callers that catch that exception also catch this one.
     */
    public FileAlreadyExistsException(String s) {
        super(s);
    }
}
