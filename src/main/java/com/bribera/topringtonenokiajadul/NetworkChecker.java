package com.bribera.topringtonenokiajadul;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: an interface that is up and not loopback.
 */
final class NetworkChecker {

	private NetworkChecker() {
	}

	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			for (final NetworkInterface networkInterface : interfaces != null ? Collections.list(interfaces) : Collections.<NetworkInterface>emptyList()) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (final SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
