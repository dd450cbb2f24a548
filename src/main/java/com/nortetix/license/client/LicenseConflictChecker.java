package com.nortetix.license.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Finds other instances that use the same license: every check period it sends the license's pattern with its own
 * instance id as a UDP datagram to an address and port, and listens on that port for the datagrams of the others.
 * All instances share the port; a datagram sent to a unicast address (such as loopback) is handed to only one of
 * them (on Linux the one that bound the port last), so there the latest instance finds the conflict; a broadcast
 * address reaches them all.
 */
public class LicenseConflictChecker {
	private static final Logger log = Logger.getLogger(LicenseConflictChecker.class.getName());

	private final byte[] pattern;
	private final int checkFrequency;
	private final InetAddress address;
	private final int port;
	private final int allowedUsers;
	private final Consumer<LicenseConflictException> listener;
	/**
	 * Random per instance, so this instance can tell its own datagrams, which may arrive on the
	 * shared port, from those of others.
	 */
	private final long instanceId = new SecureRandom().nextLong();

	/**
	 * @param pattern        identifies the license (the same for every instance that uses it)
	 * @param checkFrequency milliseconds between two announcements
	 * @param address        where the announcements are sent (a broadcast address reaches the local network)
	 * @param port           the port the announcements are sent to and received on
	 * @param allowedUsers   how many instances may use the license at the same time
	 * @param listener       told of a conflict before it is thrown, or null
	 */
	public LicenseConflictChecker(byte[] pattern, int checkFrequency, InetAddress address, int port, int allowedUsers,
			@Nullable Consumer<LicenseConflictException> listener) {
		this.pattern = pattern;
		this.checkFrequency = checkFrequency;
		this.address = address;
		this.port = port;
		this.allowedUsers = allowedUsers;
		this.listener = listener;
	}

	/**
	 * Checks until the calling thread is interrupted.
	 *
	 * @throws LicenseConflictException when more than allowedUsers instances announce the same pattern
	 */
	public void checkForConflicts() throws LicenseConflictException {
		Map<Long, Long> lastSeen = new HashMap<>();
		try (DatagramChannel channel = DatagramChannel.open(); Selector selector = Selector.open()) {
			// SO_REUSEADDR lets several instances on one machine bind the same port; SO_BROADCAST
			// permits sending to a broadcast address.
			channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
			channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
			channel.bind(new InetSocketAddress(port));
			// Non-blocking, so receive returns null when nothing is waiting and sending stays on
			// schedule.
			channel.configureBlocking(false);
			channel.register(selector, SelectionKey.OP_READ);
			// One byte more than a valid datagram: a longer datagram fills it and fails the size
			// check instead of passing as a truncated match.
			ByteBuffer received = ByteBuffer.allocate(8 + pattern.length + 1);
			// 0 makes the first pass send at once.
			long nextSend = 0;
			// Selector.select returns when the thread is interrupted, so the loop ends promptly.
			while (!Thread.currentThread().isInterrupted()) {
				long now = System.currentTimeMillis();
				if (now >= nextSend) {
					// The datagram is the 8-byte instance id, big-endian, followed by the pattern.
					channel.send(ByteBuffer.allocate(8 + pattern.length).putLong(instanceId).put(pattern).flip(),
							new InetSocketAddress(address, port));
					nextSend = now + checkFrequency;
				}
				received.clear();
				while (channel.receive(received) != null) {
					received.flip();
					if (received.remaining() == 8 + pattern.length) {
						long id = received.getLong();
						// After getLong only the pattern bytes remain, so equals compares just
						// those.
						if (received.equals(ByteBuffer.wrap(pattern))) {
							// Records when each id was last heard, this instance's own included;
							// the count below leaves it out.
							lastSeen.put(id, now);
						}
					}
					received.clear();
				}
				// Starts at 1 for this instance.
				int users = 1;
				for (Map.Entry<Long, Long> entry : lastSeen.entrySet()) {
					// An instance counts while heard within the last two periods, so one lost
					// datagram does not drop it; with a 10000 ms period, 20 seconds of silence
					// does.
					if (entry.getKey() != instanceId && entry.getValue() > now - 2L * checkFrequency) {
						users++;
					}
				}
				if (users > allowedUsers) {
					LicenseConflictException e = new LicenseConflictException(users + " instances are using this license; "
							+ allowedUsers + " are allowed.");
					if (listener != null) {
						// The listener hears of the conflict before it is thrown.
						listener.accept(e);
					}
					throw e;
				}
				// Waits until the next send or an incoming datagram, at least 1 ms, because
				// select(0) would wait with no limit.
				selector.select(Math.max(1, nextSend - now));
				// select does not empty the selected-key set itself, so it is cleared for the next
				// round.
				selector.selectedKeys().clear();
			}
		}
		catch (IOException e) {
			// Once interrupted, an IOException is part of stopping and not logged; either way the
			// method returns normally without reporting a conflict.
			if (!Thread.currentThread().isInterrupted()) {
				log.log(Level.WARNING, "Could not check for other users of the license on port " + port, e);
			}
		}
	}
}
