/*
 * Polls the local host address on a daemon thread and notifies listeners when its text changes.
 * The first added listener starts the thread, and removing the last one interrupts it. The
 * listener list is shared with the thread under this object's lock.
 */
package com.nortetix.misc.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that can be embedded to keep track of your local hosts IP address (v4 or v6)
 */
public class IpAddressMonitor {
	private static final Logger										log					= Logger.getLogger(IpAddressMonitor.class.getName());
	/**
	 * Milliseconds slept between polls.
	 */
	private final int												checkFrequency;
	private final List<IpAddressListener>								listeners			= new ArrayList<>(1);
	private Thread													monitorThread;

	public IpAddressMonitor(int checkFrequency) {
		this.checkFrequency = checkFrequency;
	}

	/**
	 * The last seen address lives in this shared Runnable, so it survives a stop and later restart
	 * of the thread.
	 */
	Runnable	checkIpAddressTask	= new Runnable() {
										private InetAddress	previousAddress			= null;
										private String		previousHostAddress		= null;

										@Override
										public void run() {
											try {
												while (true) {
													try {
														InetAddress currentAddress = InetAddress.getLocalHost();
														String currentHostAddress = currentAddress.getHostAddress();
														// previousHostAddress starts null, so the first poll
														// only records the address without notifying.
														if (!currentHostAddress.equals(previousHostAddress)) {
															// Suppress the first run
															if (previousAddress != null) {
																log.info("IP address changed to " + currentHostAddress);
																// Callbacks run on the monitor thread while holding
																// the lock, so addListener and removeListener wait
																// until they return.
																synchronized (IpAddressMonitor.this) {
																	for (IpAddressListener listener : listeners) {
																		listener.ipAddressChanged(previousAddress, currentAddress);
																	}
																}
															}
															previousAddress = currentAddress;
															previousHostAddress = currentHostAddress;
														}
													} catch (UnknownHostException e) {
														// Local host name could not be resolved; retry after the wait
														log.log(Level.WARNING, "Could not detect local IP address", e);
													}
													Thread.sleep(checkFrequency);
												}
											} catch (InterruptedException e) {
												// Interrupted to exit
												Thread.currentThread().interrupt();
												log.info("IpAddressMonitor thread was interrupted; exiting");
											}
										}
									};

	public synchronized void addListener(IpAddressListener listener) {
		// Read before adding, so only a change from an empty list starts a thread.
		boolean startThread = listeners.size() == 0;
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		if (startThread) {
			// First listener: start the monitoring thread
			monitorThread = new Thread(checkIpAddressTask, "IpAddressMonitor");
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

	public synchronized void removeListener(IpAddressListener listener) {
		// The interrupt ends the sleep and the loop; only the removal that empties the list sends
		// it.
		if (listeners.remove(listener) && listeners.size() == 0) {
			// Nobody is listening, turn ourself off
			monitorThread.interrupt();
		}
	}
}
