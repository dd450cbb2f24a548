package com.nortetix.fmkit;

import com.nortetix.exception.UserCanceledException;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.ProcessExecutionException;
import com.nortetix.io.ProcessUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Some utility functions for replacing the version information stored in a
 * plugin file.
 */
public class SearchAndReplace
{

  private static final int PLACEHOLDER_LENGTH = 22;

  /**
   * Runs the given shell command with the plugin file and version string as
   * arguments. Only does anything when running on Mac.
   *
   * @param file The plugin which needs to have its version information modified.
   * @param pluginVersion The version name string.
   * @param command The shell script to execute.
   * @throws IOException if the command could not be executed.
   */
  public static void addMacVersionInfo(File file, String pluginVersion, File command)
          throws IOException, UserCanceledException, ProcessExecutionException
  {
    if (Platform.isMac())
    {
      ProcessUtils.doShellCommand(new String[]
      {
        command.getAbsolutePath(), file.toString(), pluginVersion
      }, null, null);
    }
  }

  /**
   * Replaces the placeholder version string hard-coded into the dll with the
   * given version string.
   *
   * @param file The FMKit dll as a file.
   * @param pluginVersion The name and version string displayed in the plugin
   * configuration window.
   * @throws IOException if the dll cannot be read.
   */
  public static void addWindowsVersionInfo(File file, String pluginVersion)
          throws IOException
  {
    byte[] data = new byte[(int) file.length()];
    try (InputStream istream = new FileInputStream(file))
    {
      if (istream.read(data) == -1)
      {
        throw new IOException("EOF reached while reading file.");
      }
    }

    // Find a location
    String fileVersion = "F\0i\0l\0e\0V\0e\0r\0s\0i\0o\0n\0\0\0\0\0";
    int x = indexOf(data, fileVersion.getBytes());
    if (x != -1)
    {
      byte[] replaceString = toUni(pluginVersion);
      for (int i = 0; i < replaceString.length; i++)
      {
        data[i + x + fileVersion.length()] = replaceString[i];
      }

      // Write the new data back to disk with the replacement string
      try (FileOutputStream ostream = new FileOutputStream(file))
        {
          ostream.write(data);
        }
    }
  }

  // Knuth-Morris-Pratt search for the first occurrence of pattern in data
  private static int indexOf(byte[] data, byte[] pattern)
  {
    int[] failure = computeFailure(pattern);

    int j = 0;
    if (data.length == 0)
    {
      return -1;
    }

    for (int i = 0; i < data.length; i++)
    {
      while (j > 0 && pattern[j] != data[i])
      {
        j = failure[j - 1];
      }
      if (pattern[j] == data[i])
      {
        j++;
      }
      if (j == pattern.length)
      {
        return i - pattern.length + 1;
      }
    }
    return -1;
  }

  /**
   * Computes the failure function using a boot-strapping process, where the
   * pattern is matched against itself.
   */
  private static int[] computeFailure(byte[] pattern)
  {
    int[] failure = new int[pattern.length];

    int j = 0;
    for (int i = 1; i < pattern.length; i++)
    {
      while (j > 0 && pattern[j] != pattern[i])
      {
        j = failure[j - 1];
      }
      if (pattern[j] == pattern[i])
      {
        j++;
      }
      failure[i] = j;
    }

    return failure;
  }

  /**
   * Windows uses unicode (UTF-16LE) strings; the placeholder holds PLACEHOLDER_LENGTH bytes, padded with null bytes
   */
  private static byte[] toUni(String text)
  {
    if (text.length() > PLACEHOLDER_LENGTH / 2)
    {
      throw new IllegalArgumentException("The version name '" + text + "' is longer than " + PLACEHOLDER_LENGTH / 2 + " characters");
    }
    while (text.length() < PLACEHOLDER_LENGTH / 2)
    {
      text += "\0";
    }
    return text.getBytes(StandardCharsets.UTF_16LE);
  }

}
