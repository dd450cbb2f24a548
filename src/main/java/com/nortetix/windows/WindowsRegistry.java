package com.nortetix.windows;

import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.util.logging.Logger;

public final class WindowsRegistry {
	private static final Logger log = Logger.getLogger(WindowsRegistry.class.getName());

	/**
	 * Output with neither a tab nor four spaces means no entry and throws
	 * NoSuchRegistryEntryException.
	 */
	public static String readRegistry(String location, String key) throws
			NoSuchRegistryEntryException, IOException {
		// This quoted form is used only in the log message, never in the command.
		String queryString = '"' + location + "\" /v \"" + key + '"';
		// Arguments are passed separately so that location and key cannot inject extra options.
		String[] command = {"reg", "query", location, "/v", key};
		Process process = Runtime.getRuntime().exec(command);
		// Standard output is read to the end before the process is destroyed.
		String rawResult = IOUtils.inputStreamAsString(process.getInputStream());
		process.getErrorStream().close();
		process.destroy();
		log.info("Raw result of registry query for " + queryString + ":" + rawResult);
		String[] parsed = null;

		// The result should either contain a tab ('\t'), or a four-space tab substitute.

		if (rawResult.contains("\t") || rawResult.contains("    ")) {
			// We should have not an entry, but something more like
			// HKEY_LOCAL_MACHINE\SOFTWARE\FileMaker\FileMaker Server\9.0\Services	InstallLocation	REG_SZ
			if (rawResult.contains("\t"))
				parsed = rawResult.split("\t");
			else
				parsed = rawResult.split("    ");
		} else
			throw new NoSuchRegistryEntryException("Could not find registry entry with location " + location + " and key " + key);

		// The value is whatever follows the last separator in the output.
		String result = parsed[parsed.length - 1];
		// Drops the last four characters of the final field; a final field shorter than four
		// characters throws StringIndexOutOfBoundsException.
		result = result.substring(0, result.length() - 4); // Now result is the value
		// that we want.

		return result;
	}

	public static void writeRegistry(String location, String key, String value) throws
			IOException, WindowsRegistryAccessException {
		// Arguments are passed separately so that location, key and value cannot inject extra options.
		String[] command = {"reg", "add", location, "/v", key, "/d", value, "/f"};

		Process process = Runtime.getRuntime().exec(command);
		String rawResult = IOUtils.inputStreamAsString(process.getInputStream());
		// Success is judged only by this literal text in standard output; any other output throws.
		if (!rawResult.contains("The operation completed successfully."))
			throw new WindowsRegistryAccessException("Could not write to " + location + " and key " +
					key + " with value: " + value +
					"\nError message: " + IOUtils.inputStreamAsString(process.getErrorStream()));
	}

	public static void main(String[] args) throws
			IOException, InterruptedException, NoSuchRegistryEntryException {
		String value = WindowsRegistry.readRegistry("HKLM\\SOFTWARE\\FileMaker\\FileMaker Server\\9.0\\Services",
		        "InstallLocation");
		System.out.println(value);
	}
}
