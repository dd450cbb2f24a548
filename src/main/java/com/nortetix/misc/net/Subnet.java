package com.nortetix.misc.net;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Utility methods to perform computations involving subnets
 */

public class Subnet {
	/**
	 * Returns if the provided IP address is in the same subnet as the any of this
	 * hosts network interfaces
	 *
	 * @param otherAddress Address to check
	 */
	public static boolean isSameSubnet(InetAddress otherAddress) throws SocketException {
		// TODO may result in false positive for public facing address that is in same internet routing space as this host. Should be configurable
		if (otherAddress.isLoopbackAddress() || otherAddress.isLinkLocalAddress()) {
			// Loopback and link-local addresses count as local without looking at any interface.
			return true;
		}

		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		// getNetworkInterfaces returns null when the host has no interfaces at all.
		if (en == null) {
			return false;
		}

		while (en.hasMoreElements()) {
			NetworkInterface nic = en.nextElement();
			// Interfaces that are down, and the loopback interface, are skipped. Loopback targets
			// were already accepted above.
			if (nic.isUp() && !nic.isLoopback() && isSameSubnet(nic, otherAddress)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Checks whether any address of this interface shares its prefix with the other address.
	 */
	private static boolean isSameSubnet(NetworkInterface nic, InetAddress otherAddress) {
		for (InterfaceAddress interfaceAddress : nic.getInterfaceAddresses()) {
			InetAddress nicAddress = interfaceAddress.getAddress();
			short subnetLength = interfaceAddress.getNetworkPrefixLength();
			// Interfaces often have both v4 and v6 addresses
			// only addresses of the same type are compared
			int uniqueBits;
			if (nicAddress instanceof Inet4Address && otherAddress instanceof Inet4Address) {
				uniqueBits = 32 - subnetLength;
			} else if (nicAddress instanceof Inet6Address && otherAddress instanceof Inet6Address) {
				uniqueBits = 128 - subnetLength;
			} else {
				continue;
			}
			// BigInteger reads the bytes as a signed number, and shiftRight keeps the sign. Both
			// sides get the same treatment, so equal prefixes still compare equal.
			BigInteger myAddress = new BigInteger(nicAddress.getAddress());
			BigInteger theirAddress = new BigInteger(otherAddress.getAddress());
			BigInteger myAddressShift = myAddress.shiftRight(uniqueBits);
			BigInteger theirAddressShift = theirAddress.shiftRight(uniqueBits);
			if (myAddressShift.equals(theirAddressShift)) {
				return true;
			}
		}
		return false;
	}
}
