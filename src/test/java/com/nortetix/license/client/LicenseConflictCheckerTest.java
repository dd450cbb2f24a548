/*
 * Starts two LicenseConflictCheckers on the same key and port, each allowing one user, and expects
 * at least one of them to report the other with LicenseConflictException. Both threads must then
 * end once interrupted.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicenseConflictCheckerTest {
	@Test
	void twoCheckersAllowingOneUserFindTheConflictAndStopWhenInterrupted() throws Exception {
		int port;
		// Binding and then closing a socket on port 0 yields a port that was free a moment ago.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		CountDownLatch conflict = new CountDownLatch(1);
		Thread[] threads = new Thread[2];
		for (int i = 0; i < threads.length; i++) {
			LicenseConflictChecker checker = new LicenseConflictChecker(new byte[] { 1, 2, 3 }, 100, InetAddress.getByName(""), port, 1, null);
			threads[i] = new Thread(() -> {
				try {
					checker.checkForConflicts();
				} catch (LicenseConflictException e) {
					conflict.countDown();
				}
			});
			threads[i].start();
		}
		// Either checker finding the conflict releases the latch; five seconds bounds the wait.
		assertTrue(conflict.await(5, TimeUnit.SECONDS));
		for (Thread thread : threads) {
			thread.interrupt();
			// A thread still alive after 2 seconds did not stop when interrupted.
			thread.join(2000);
			assertFalse(thread.isAlive());
		}
	}
}
