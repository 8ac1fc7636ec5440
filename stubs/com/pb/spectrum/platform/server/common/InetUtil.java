/*
 * Stand-in for the platform's InetUtil, which the platform server hosting this web app provides.
 * It holds only what the web app calls.
 */
package com.pb.spectrum.platform.server.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetUtil {

    /**
     * Returns the IP address that the given host name resolves to. An empty name means this
     * machine.
     */
    public static String resolveAddress(String hostName) throws UnknownHostException {
        InetAddress address = hostName.isEmpty() ? InetAddress.getLocalHost() : InetAddress.getByName(hostName);
        return address.getHostAddress();
    }
}
