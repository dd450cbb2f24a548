/*
 * Packs a file or directory tree into a zip archive. Entry paths are relative to the source's
 * parent, so the source's own name heads each entry. The public createZip overloads funnel into
 * one that sets the compression level, resets the byte counter and starts a depth-first walk. That
 * walk adds directory entries, copies file contents through one shared buffer and counts
 * uncompressed bytes against a size cap. The includeFolders and filter settings are instance
 * state, so a value set by one call carries over to the next.
 */
package com.nortetix.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class ZipCreator {
	private static final Logger log = Logger.getLogger(ZipCreator.class.getName());
	private Integer level;
	/**
	 * Cap on total uncompressed file bytes; it is checked only after each file is written, so the
	 * archive can exceed it by one file before the exception is thrown.
	 */
	private long maximumZipSize = Long.MAX_VALUE;
	private long bytesWritten = 0;

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	/**
	 * Set a FileFilter on the zip creator, so that when it adds a directory it
	 * only adds the entries that pass through the filter. The method replaces
	 * any previously set filter.
	 * 
	 * @param filter
	 *            filter to set to this zip creator.
	 */
	public void setFilter(FileFilter filter) {
		this.filter = filter;
	}

	private FileFilter filter;

	public void setMaximumZipSize(long maximumZipSize) {
		this.maximumZipSize = maximumZipSize;
	}

	private boolean includeFolders = true;

	public void createZip(File source, File destination, boolean includeFolders) throws IOException {
		// Stored in the field rather than passed down, so later two-argument calls keep this
		// choice.
		this.includeFolders = includeFolders;
		createZip(source, destination);
	}

	public void createZip(File source, File destination) throws IOException {
		if (!source.exists()) throw new FileNotFoundException(source.getPath());

		// The parent comes from the absolute path so that a bare name such as "out.zip" still has
		// a parent directory to check or create.
		if (!destination.getAbsoluteFile().getParentFile().exists() && !destination.getAbsoluteFile().getParentFile().mkdirs()) {
			throw new IOException("Could not create directory " + destination.getParentFile());
		}

		try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination), 65536))) {
			createZip(source, zipStream);
		}
	}

	public void createZip(File source, ZipOutputStream destination) throws IOException {
		if (level != null) destination.setLevel(level);
		byte data[] = new byte[16384];
		// Reset for every archive so the cap applies to each zip, not to the whole life of this
		// creator.
		bytesWritten = 0;

		// Entry paths are relative to the source's parent, so they include the source's own name
		_zipRecursive(destination, source.getAbsoluteFile().getParentFile(), source.getAbsoluteFile(), data);
	}

	private void _zipRecursive(ZipOutputStream out, final File rootFile, File fileOrDir, byte[] data) throws IOException {
		// Example: source /data/reports gives root /data, so /data/reports/a.txt becomes
		// "reports/a.txt" and the directory itself becomes "reports".
		String relativePath = rootFile.equals(fileOrDir) ? "" : rootFile.toPath().relativize(fileOrDir.toPath()).toString();

		// Zip entry names use forward slashes, so backslash separators are rewritten.
		if (!File.separator.equals("/")) relativePath = relativePath.replaceAll("\\\\", "/");

		if (fileOrDir.isDirectory()) {
			if (includeFolders) {
				try {
					// The trailing slash marks the entry as a directory.
					out.putNextEntry(new ZipEntry(relativePath + "/"));
				}
				catch (ZipException e) {
					log.fine("ZipCreator attempted to add duplicate entry \"" + fileOrDir + "\" to the zip file. This can probably be ignored");
				}
			}

			File[] subFiles = fileOrDir.listFiles(filter);

			if (subFiles == null) {
				throw new RuntimeException("Could not get list of files for directory " + fileOrDir.getAbsolutePath());
			}

			// Closes the directory entry before any child opens its own.
			out.closeEntry();

			for (File eachSubFile : subFiles) {
				_zipRecursive(out, rootFile, eachSubFile, data);
			}

		}
		else {
			if (fileOrDir.exists()) {
				// Without folders each file is stored by its bare name, so same-named files in
				// different directories collide as duplicate entries and the later ones are
				// skipped.
				ZipEntry zipEntry = new ZipEntry(includeFolders ? relativePath : fileOrDir.getName());
				zipEntry.setSize(fileOrDir.length());
				zipEntry.setTime(fileOrDir.lastModified());

				try {
					out.putNextEntry(zipEntry);

					int lastBytesRead;
					try (FileInputStream input = new FileInputStream(fileOrDir)) {
						while ((lastBytesRead = input.read(data)) != -1) {
							out.write(data, 0, lastBytesRead);
						}
					}

					out.closeEntry();

					// Adds the source file's length, which is the uncompressed size rather than
					// the bytes that end up in the archive.
					bytesWritten += fileOrDir.length();
				}
				catch (ZipException e) {
					// Only duplicate entries are tolerated; String.valueOf keeps a null message
					// from failing the check.
					if (!String.valueOf(e.getMessage()).startsWith("duplicate entry")) throw e;
					log.fine("ZipCreator attempted to add duplicate entry \"" + fileOrDir
							+ "\" to the zip file. In the case of DB downloads, this can probably be ignored");
				}
				if (bytesWritten > maximumZipSize) {
					throw new ZipException("Maximum zip size of " + maximumZipSize + " exceeded");
				}
			}
			else {
				log.warning("File could not be zipped because it does not exist: " + fileOrDir.getAbsolutePath());
			}

		}
	}
}
