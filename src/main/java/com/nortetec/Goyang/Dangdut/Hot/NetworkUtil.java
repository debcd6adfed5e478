/*
 * Reports whether Wi-Fi or mobile data is up by looking for an interface that is up and whose name
 * starts with a given prefix.
 */
package com.nortetec.Goyang.Dangdut.Hot;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells which kinds of network are up, from the device's network interfaces.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	public static boolean isWifiAvailable() {
		return isUp("wlan");
	}

	public static boolean isMobileAvailable() {
		return isUp("rmnet") || isUp("ccmni");
	}

	/**
	 * A failure to list the interfaces is printed and counts as no network being up.
	 */
	private static boolean isUp(String prefix) {
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.getName().startsWith(prefix) && network.isUp()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
