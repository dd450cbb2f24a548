/*
 * Provides file system helpers: finding an unused file name next to an existing one, listing the
 * names in a directory, and collecting every non-directory file below a folder. The recursive
 * public method fills one shared list through a private helper and turns it into an array only at
 * the end.
 */
package com.nortetix.io;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;

public class DirectoryUtils {
   public static String uniquePathForPath(String inputPath) {
      File theFile = new File(inputPath);
      if (!theFile.exists()) {
         return inputPath;
      }
      File parentFile = theFile.getParentFile();
      // The suffix starts at the first dot, not the last. So if report.tar.gz exists, the loop
      // tries report1.tar.gz, then report2.tar.gz and so on until a name is free. A name without a
      // dot gets the number at its end.
      int indexOfSuffix = theFile.getName().indexOf('.');
      if (indexOfSuffix == -1) {
         indexOfSuffix = theFile.getName().length();
      }
      String prefix = theFile.getName().substring(0, indexOfSuffix);
      String suffix = theFile.getName().substring(indexOfSuffix);
      int increment = 0;
      do {
         increment++;
         inputPath = new File(parentFile, prefix + increment + suffix).getPath();
         theFile = new File(inputPath);
      } while (theFile.exists());
      return inputPath;
   }

   public static String[] directoryContents(String inputPath) {
      File theFile = new File(inputPath);
      return theFile.list();
   }

   public static File[] listRecursive(File whichFolder, FileFilter filter) {
      final LinkedList<File> result = new LinkedList<>();
      listRecursive(whichFolder, filter, result);
      return result.toArray(new File[result.size()]);
   }

   /**
    * Directories are descended into but never added themselves, and the filter is applied only to
    * plain files. A null listFiles result, as for an unreadable path or a non-directory, adds
    * nothing.
    */
   private static void listRecursive(File whichFolder, FileFilter filter, LinkedList<File> result) {
      File[] items = whichFolder.listFiles();
      if (items != null) {
         for (File item : items) {
            if (item.isDirectory()) {
               listRecursive(item, filter, result);
            } else if (filter == null || filter.accept(item)) {
               result.add(item);
            }
         }
      }
   }
}
