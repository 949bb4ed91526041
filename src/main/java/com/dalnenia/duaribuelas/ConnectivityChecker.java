package com.dalnenia.duaribuelas;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether this device has a network, without a Context.
 */
public class ConnectivityChecker {

    /** Returns true when a network interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the device has no interfaces, which counts as
            // no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // An interface that is up may still have no route to the internet; this only tells
                // that one is up.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
            // No interface can be read, so there is no known network.
        }
        return false;
    }
}
