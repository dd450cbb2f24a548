/*
 * Callback told the previous and current local host address after they differ.
 */
package com.nortetix.misc.net;

import java.net.InetAddress;

public interface IpAddressListener {
	void ipAddressChanged(InetAddress previous, InetAddress current);
}
