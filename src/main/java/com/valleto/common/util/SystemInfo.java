/*
 * Reads this machine's IPv4 and MAC addresses. Both public methods ask getInterface for the same
 * interface: the first, in the order NetworkInterface lists them, that is up, is not a loopback
 * and has an IPv4 address. Each method returns a fixed fallback when no interface fits.
 */
package com.valleto.common.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Address facts of this machine, read from its first network interface that is up and not a
 * loopback.
 */
public class SystemInfo {

    /**
     * The interface's first IPv4 address, or 127.0.0.1 when there is none.
     */
    public static String getIPAddress() {
        NetworkInterface networkInterface = getInterface();
        // getInterface only picks interfaces that have an IPv4 address, so this loop finds one
        // whenever the interface is not null.
        if (networkInterface != null) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        // Reached only when no interface qualified.
        return "127.0.0.1";
    }

    /**
     * The interface's hardware address as "AA:BB:CC:DD:EE:FF", or "" when there is none.
     */
    public static String getMAC() {
        try {
            NetworkInterface networkInterface = getInterface();
            // getHardwareAddress can return null, for example on interfaces that have no hardware
            // address, and that case ends up returning "".
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Adds a colon before every byte except the first. %02X writes a negative byte
                    // unsigned, so -16 becomes "F0".
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            // Logs the problem and falls through to return "".
            Utils.logInfo("Unable to read MAC address: " + e.getMessage());
        }
        return "";
    }

    private static NetworkInterface getInterface() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The IPv4 check skips interfaces that are up but have only IPv6 addresses.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && Collections.list(networkInterface.getInetAddresses()).stream().anyMatch(a -> a instanceof Inet4Address)) {
                    return networkInterface;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is logged and treated as "no interface", so the
            // callers return their fallbacks.
            Utils.logInfo("Unable to list network interfaces: " + e.getMessage());
        }
        return null;
    }
}
