/*
 * Checks Subnet.isSameSubnet in two ways. First it uses fixed addresses: loopback and link-local
 * ones must count as local, and documentation-range ones must not. Then it derives addresses from
 * each IPv4 address on the machine's up, non-loopback interfaces.
 */
package com.nortetix.misc.net;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class SubnetTest {
    @Test
    void tellsWhetherAnAddressIsOnALocalSubnet() throws Exception {
        assertTrue(Subnet.isSameSubnet(InetAddress.getByName("127.0.0.1")));
        assertTrue(Subnet.isSameSubnet(InetAddress.getByName("::1")));
        assertTrue(Subnet.isSameSubnet(InetAddress.getByName("169.254.10.20")));
        assertTrue(Subnet.isSameSubnet(InetAddress.getByName("fe80::1234")));
        assertFalse(Subnet.isSameSubnet(InetAddress.getByName("198.51.100.7")));
        assertFalse(Subnet.isSameSubnet(InetAddress.getByName("2001:db8::7")));
        // On a machine with no matching interface address, this loop asserts nothing.
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                // A prefix below 31 leaves at least two host bits, so the lowest bit of the
                // address is always part of the host.
                if (nic.isUp() && !nic.isLoopback() && address.getAddress() instanceof Inet4Address && address.getNetworkPrefixLength() < 31) {
                    byte[] neighbour = address.getAddress().getAddress();
                    neighbour[3] ^= 1;
                    assertTrue(Subnet.isSameSubnet(InetAddress.getByAddress(neighbour)), "a neighbour of " + address);
                    neighbour[0] ^= (byte) 0x80;
                    assertFalse(Subnet.isSameSubnet(InetAddress.getByAddress(neighbour)), "far from " + address);
                }
            }
        }
    }
}
