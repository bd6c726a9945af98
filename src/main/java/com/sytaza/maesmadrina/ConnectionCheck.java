/*
 * Walks the device's network interfaces and stops at the first one that is up and not loopback:
 * isAvailable accepts it at once, while isConnected also needs a usable address on it. A
 * SocketException while reading the interfaces makes both report false.
 */
package com.sytaza.maesmadrina;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Reads the device's network state from its network interfaces. The loopback interface does not
 * count: it reaches nothing outside the device.
 */
public final class ConnectionCheck {
    private ConnectionCheck() {
    }

    /**
     * True when a network interface other than loopback is up, so a connection is possible.
     */
    public static boolean isAvailable() {
        return hasInterface(false);
    }

    /**
     * True when a network interface other than loopback is up and holds an address beyond the
     * link-local one every interface gets, so data can pass.
     */
    public static boolean isConnected() {
        return hasInterface(true);
    }

    private static boolean hasInterface(boolean withAddress) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, and that case
            // falls through to false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // isUp can throw SocketException, which the catch below turns into false.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                if (!withAddress) {
                    return true;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            // The interfaces cannot be read: no network is reported.
        }
        return false;
    }
}
