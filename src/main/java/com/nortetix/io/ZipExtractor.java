/*
 * Unpacks a zip stream into a destination directory, optionally dropping each entry's first path
 * segment. It returns the files and directories that land directly in that directory.
 */
package com.nortetix.io;

import com.nortetix.shared.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
	public File[] extractZip(ZipInputStream zipStream, File destinationDirectory) throws IOException {
		return extractZip(zipStream, destinationDirectory, false);
	}

	public File[] extractZip(ZipInputStream zipStream, File destinationDirectory, boolean omitEnclosingDirectory) throws IOException {

		ZipEntry eachEntry;
		List<File> result = new LinkedList<File>();

		while ((eachEntry = zipStream.getNextEntry()) != null) {

			String destPath = eachEntry.getName();

			if (omitEnclosingDirectory) {
				// Example: "top/sub/a.txt" becomes "sub/a.txt"; a name with no slash is skipped,
				// and "top/" becomes empty and is skipped as well.
				int separatorIndex = destPath.indexOf('/');
				if (separatorIndex == -1) {
					destPath = null;
				}
				else {
					destPath = destPath.substring(separatorIndex + 1);
				}
			}

			if (StringUtils.isEmpty(destPath)) continue;

			File theFile = new File(destinationDirectory, destPath);
			// Reject entries that would resolve outside the destination directory
			if (!theFile.getCanonicalPath().startsWith(destinationDirectory.getCanonicalPath() + File.separator)) {
				throw new IOException("Zip entry is outside of the destination directory: " + eachEntry.getName());
			}
			if (eachEntry.isDirectory()) {
				IOUtils.ensureDirectoryIsReady(theFile);
			}
			else {
				IOUtils.ensureDirectoryIsReady(theFile.getParentFile());
				try (FileOutputStream out = new FileOutputStream(theFile)) {
					// Copies only the current entry, since the zip stream signals end of data at
					// the entry's boundary.
					IOUtils.writeInputToOutput(zipStream, out, 8192);
				}
			}
			// Nested entries are written to disk but left out of the returned array.
			if (theFile.getParentFile().equals(destinationDirectory)) result.add(theFile);
		}

		return result.toArray(new File[0]);
	}
}
