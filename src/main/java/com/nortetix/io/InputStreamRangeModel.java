package com.nortetix.io;

import com.nortetix.format.ByteLengthFormat;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>{@link BoundedRangeModel} that fires updates to its {@link ChangeListener ChangeListener(s)} as an
 * {@link InputStream} is read.  Intended for use with {@link javax.swing.JProgressBar},
 * {@link javax.swing.JScrollBar}, etc.</p>
 * <p>Does not support "jumpable" input streams; i.e. {@link #markSupported()} is always <code>false</code>
 * (reset doesn't make sense for this class)</p>
 * <p>Mutator methods setValue, setMinimum and setRangeProperties are disabled; attempts to use them are logged</p>
 */
public class InputStreamRangeModel extends FilterInputStream implements BoundedRangeModel {
	private static final java.util.logging.Logger log = java.util.logging.Logger.getLogger(InputStreamRangeModel.class.getName());

	private final EventListenerList changeListeners = new EventListenerList();
	private final int zoomFactor;

	private Level logLevel = Level.FINE;
	private boolean valueIsAdjusting = false;
	private long extent;
	private long maximum;
	private long position;
	private long nextUpdate;
	private long startedRead;
	private boolean finished = false;

	public InputStreamRangeModel (InputStream in) throws IOException {
		// available() only reports what can be read without blocking, so the maximum can be
		// smaller than the whole stream.
		this(in, in.available());
	}

	public InputStreamRangeModel (InputStream in, long length) {
		super(in);

		position = 0;
		// Example: a length of 5,000,000,000 gives a zoom factor of ceil(2.33) = 3, so getMaximum
		// reports 1,666,666,666.
		if (length > Integer.MAX_VALUE) {
			/* scale values down so they fit in an int */
			zoomFactor = (int) Math.ceil((double) length / (double) Integer.MAX_VALUE);
		}
		else {
			zoomFactor = 1;
		}

		maximum = length;
		// One update step per percent: 250,000 bytes gives a step of 2,500. Below 100 bytes the
		// step is 0 and every read fires an update.
		extent = maximum / 100;
		nextUpdate = extent;
		percent = NumberFormat.getPercentInstance();
		percent.setMaximumFractionDigits(0);
		// -1 means no read has happened yet. The clock starts at the first read, not here.
		startedRead = -1;

		log.finest("--> InputStreamRangeModel " + System.identityHashCode(this) + " was created");
	}
	/* ***************************************************************************************************************
	 * Methods of the BoundedRangeModel interface
	 */

	/**
	 * @return 0 - minimum value is always 0
	 */
	public int getMinimum () {
		return 0;
	}

	/**
	 * Ignored; logs a warning if the new minimum is not 0
	 */
	public void setMinimum (int newMinimum) {
		// A minimum of 0 already matches, so it is accepted silently.
		if (newMinimum != 0) {
			ignoreMutation();
		}
	}

	public synchronized int getMaximum () {
		return (int) (maximum / zoomFactor);
	}

	public synchronized void setMaximum (int newMaximum) {
		maximum = (long) newMaximum * zoomFactor;
	}

	public synchronized int getValue () {
		return (int) (position / zoomFactor);
	}

	/**
	 * Ignored; logs a warning
	 */
	public void setValue (int newValue) {
		ignoreMutation();
	}

	public synchronized void setValueIsAdjusting (boolean b) {
		valueIsAdjusting = b;
	}

	public synchronized boolean getValueIsAdjusting () {
		return valueIsAdjusting;
	}

	public synchronized int getExtent () {
		return (int) (extent / zoomFactor);
	}

	public synchronized void setExtent (int newExtent) {
		extent = (long) newExtent * zoomFactor;
	}

	/**
	 * Ignored; logs a warning
	 */
	public void setRangeProperties (int value, int extent, int min, int max, boolean adjusting) {
		ignoreMutation();
	}

	public synchronized void addChangeListener (ChangeListener x) {
		changeListeners.add(ChangeListener.class, x);
	}

	public synchronized void removeChangeListener (ChangeListener x) {
		changeListeners.remove(ChangeListener.class, x);
	}

	/* ***************************************************************************************************************
	 * Methods of parent InputStream, other than mark and reset, are overridden
	 */
	public int read () throws IOException {
		if (startedRead == -1) {
			startedRead = System.currentTimeMillis();
		}
		int result = super.read();
		if (result == -1) {
			// The flag limits streamFinished to one call across EOF reads and close.
			if (!finished) {
				finished = true;
				streamFinished();
			}
		}
		else {
			reposition(1);
		}
		return result;
	}

	public int read (@NotNull byte[] b, int off, int len) throws IOException {
		if (startedRead == -1) {
			startedRead = System.currentTimeMillis();
		}
		int result = super.read(b, off, len);
		if (result == -1) {
			if (!finished) {
				finished = true;
				streamFinished();
			}
		}
		else {
			reposition(result);
		}
		return result;
	}

	public long skip (long n) throws IOException {
		long result = super.skip(n);
		// Skipped bytes count toward progress but do not start the clock.
		reposition(result);
		return result;
	}

	public boolean markSupported () {
		return false;
	}

	public void close () throws IOException {
		log.finest("<-- InputStreamRangeModel " + System.identityHashCode(this) + " was closed");
		Object[] list = changeListeners.getListenerList();
		Object[] listenersToRemove = new Object[list.length];

		/* Work on a copy of the listener list while removing every registered listener */
		System.arraycopy(list, 0, listenersToRemove, 0, listenersToRemove.length);
		// The list holds class and listener in pairs, so the walk steps by two from the end.
		for (int i = listenersToRemove.length - 2; i >= 0; i -= 2) {
			changeListeners.remove((Class) listenersToRemove[i], (EventListener) listenersToRemove[i + 1]);
		}
		// The finally block runs streamFinished even if closing the wrapped stream throws.
		// Listeners are already removed by then.
		try {
			super.close();
		}
		finally {
			if (!finished) {
				finished = true;
				streamFinished();
			}
		}
	}

	/**
	 * Set the level for status log messages and the minimum delay between them (in milliseconds).  A value of
	 * null for minDelay will make it so that log update messages are only sent when they normally would.
	 *
	 * @param whatLevel level used when logging status messages
	 * @param minDelay minimum delay in milliseconds between status messages, or null for none
	 */
	public void setLogging (Level whatLevel, @Nullable Integer minDelay) {
		logLevel = whatLevel;
		// -1 leaves nextLogUpdate at -1, so no time limit applies between messages.
		logMinDelay = minDelay == null ? -1 : minDelay;
	}

	public synchronized int getBytesPerSecond () {
		long duration = System.currentTimeMillis() - startedRead;
		// A zero duration returns 0 instead of dividing by zero.
		if (startedRead == -1 || duration == 0) {
			return 0;
		}
		// Example: 5,000,000 bytes in 2,000 ms gives 2,500,000 bytes per second.
		return (int) (position * 1000 / duration);
	}

	public synchronized String getStatusMessage () {
		return statusMessage;
	}

	/**
	 * Extrapolate elapsed time against completed work to guess remaining process time
	 */
	public synchronized Long getEstimatedTimeRemaining () {
		if (startedRead == -1) {
			return null;
		}
		long now = System.currentTimeMillis();
		long elapsed = now - startedRead;
		float finishedFraction = (float) position / (float) maximum;
		// Example: 250 of 1,000 bytes in 4,000 ms projects 16,000 ms in total, leaving 12,000 ms.
		// The result is in milliseconds.
		long projectedTotalTime = (long) ((float) elapsed / finishedFraction);
		float remainingFraction = 1.0f - finishedFraction;
		if (log.isLoggable(Level.FINEST)) {
			log.finest("Elapsed: " + elapsed + " / position: " + position + " / maximum: " + maximum +
					" / finishedFraction: " + finishedFraction + " / projectedTotalTime: " + projectedTotalTime +
					" / remainingFraction: " + remainingFraction + " / result " + (long) (projectedTotalTime * remainingFraction));
		}
		return (long) (projectedTotalTime * remainingFraction);
	}

	/**
	 * Callback fired exactly once when EOF is reached or reading is closed (even if not fully read)
	 */
	protected void streamFinished () {
	}

	private String statusMessage = null;
	private final NumberFormat percent;
	private long logMinDelay = -1, nextLogUpdate = -1;

	/**
	 * @param increase how much to reposition (move-to-position)
	 */
	private synchronized void reposition (long increase) {
		position += increase;

		// While adjusting, bytes are still counted, but no message or listener fires and the
		// threshold waits.
		if (!valueIsAdjusting && position >= nextUpdate) {
			/* complete only when the number of bytes read matches the declared length */
			boolean finished = position == maximum;
			// nextLogUpdate starts at -1, so the first step always produces a message.
			if (finished || System.currentTimeMillis() >= nextLogUpdate) {
				ByteLengthFormat byteLengthFormat = new ByteLengthFormat();

				if (finished) {
					long milliseconds = System.currentTimeMillis() - startedRead;
					statusMessage = "100% complete;" +
							" streamed " + byteLengthFormat.format(position) + " bytes in " + milliseconds + " milliseconds; bytes per second: " +
							byteLengthFormat.format(getBytesPerSecond()) + "; Total time elapsed: " +
							Math.round(milliseconds / 1000F) + " seconds";
				}
				else {
					// No fraction digits are shown, so 0.256 prints as 26%.
					String msg = percent.format((float) position / (float) maximum) + " complete; bytes per second: " +
							byteLengthFormat.format(getBytesPerSecond());
					Long estimatedTimeRemaining = getEstimatedTimeRemaining();
					if (estimatedTimeRemaining != null) {
						// Milliseconds become whole seconds, grouped as in 12,345.
						msg += "; estimated time remaining: " + new DecimalFormat("#,###").format(estimatedTimeRemaining / 1000L) + " seconds";
					}
					statusMessage = msg;
				}
				if (logMinDelay != -1) {
					nextLogUpdate = System.currentTimeMillis() + logMinDelay;
				}
				logStatusMessage();
			}

			// The threshold advances one step per call. After a large read crosses several steps,
			// the following reads each fire until the threshold catches up.
			nextUpdate += extent;
			if (changeListeners.getListenerCount() > 0) {
				/* Notify listeners on the event dispatch thread when a display is available */
				Runnable runnable = () -> {
					ChangeEvent event = new ChangeEvent(InputStreamRangeModel.this);
					Object[] array = changeListeners.getListenerList();
					for (int i = array.length - 2; i >= 0; i -= 2) {
						if (array[i] == ChangeListener.class) {
							((ChangeListener) array[i + 1]).stateChanged(event);
						}
					}
				};
				// Off the event thread the listeners run later, and may see a position that has
				// moved on since this step.
				if (GraphicsEnvironment.isHeadless() || EventQueue.isDispatchThread()) {
					runnable.run();
				}
				else {
					EventQueue.invokeLater(runnable);
				}
			}
		}
	}

	/**
	 * Callback method, run each time the update frequency is hit
	 */
	protected void logStatusMessage () {
		if (log.isLoggable(logLevel)) {
			log.log(logLevel, statusMessage);
		}
	}

	private void ignoreMutation () {
		// The exception is only created to carry the caller's stack into the log. It is never
		// thrown.
		log.log(Level.WARNING, "Ignored attempt to modify InputStreamRangeModel", new RuntimeException("Stack trace only"));
	}
}
