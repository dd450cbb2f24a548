/*
 * Counts the bytes returned by read calls on the wrapped stream and, each time the count reaches a
 * threshold, logs the bytes read since the last report, the time taken, the rate and the running
 * total to the given logger at the given level. After each report the threshold moves
 * progressInterval bytes past the current count, and closing logs one last report for any bytes
 * read since the previous one.
 */
package com.nortetix.io;

import com.nortetix.format.ByteLengthFormat;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Wraps an {@link InputStream} and some tools for logging a "progress report", i.e. % streamed and rate
 */
public class ProgressLogInputStream extends FilterInputStream {
	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(ProgressLogInputStream.class.getName());

	private final int progressInterval;
	private final java.util.logging.Logger delegate;
	private final Level whatLevel;
	private final ByteLengthFormat format = new ByteLengthFormat();
	private long bytesRead = 0;
	private long nextUpdate;
	private long chunkStartTimestamp;
	private long chunkStartBytes = 0;

	public ProgressLogInputStream (InputStream in, int progressInterval) {
		this(in, progressInterval, log, Level.INFO);
	}

	public ProgressLogInputStream (InputStream in, int progressInterval, Logger log, Level logLevel) {
		super(in);
		this.progressInterval = progressInterval;
		nextUpdate = progressInterval;
		chunkStartTimestamp = System.currentTimeMillis();
		delegate = log;
		whatLevel = logLevel;
	}

	@Override
	public int read () throws IOException {
		int result = super.read();
		if (result != -1) {
			bytesRead++;
			logProgress();
		}
		return result;
	}

	@Override
	public int read (@NotNull byte[] b) throws IOException {
		/* the three-argument read counts the bytes */
		return read(b, 0, b.length);
	}

	@Override
	public int read (@NotNull byte[] b, int off, int len) throws IOException {
		int result = super.read(b, off, len);
		if (result != -1) {
			bytesRead += result;
			logProgress();
		}
		return result;
	}

	@Override
	public void close () throws IOException {
		super.close();
		if (bytesRead != chunkStartBytes) {
			// Lowering nextUpdate to bytesRead makes logProgress report the trailing partial
			// chunk.
			nextUpdate = bytesRead;
			logProgress();
		}
	}

	private void logProgress () {
		if (bytesRead >= nextUpdate) {
			long now = System.currentTimeMillis();
			long duration = now - chunkStartTimestamp;
			long bytesInChunk = bytesRead - chunkStartBytes;
			// Dividing by at least one millisecond avoids division by zero; 5000 bytes in 250 ms
			// gives 20000 per second.
			long bytesPerSecond = bytesInChunk * 1000L / Math.max(1, duration);

			delegate.log(whatLevel, "Streamed " + format.format(bytesInChunk) + " from InputStream in " + duration +
					" milliseconds ( " + format.format(bytesPerSecond) + " per second ) / total read: " + format.format(bytesRead));
			chunkStartBytes = bytesRead;
			// Measured from bytesRead, not the old threshold: with an interval of 1000, a read
			// that reaches 1500 sets the next report at 2500.
			nextUpdate = bytesRead + progressInterval;
			chunkStartTimestamp = now;
		}
	}
}
