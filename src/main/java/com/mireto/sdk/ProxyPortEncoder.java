package com.mireto.sdk;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Turns the local port of the native proxy into the Proxy that ProxyRouter hands out.
 */
public final class ProxyPortEncoder {

    /**
     * Returns null for a port that is not valid, such as -2 from getPortSafe when the library is
     * missing, so ProxyRouter.setProxy clears the proxy and requests go direct.
     */
    public static Proxy encode(int port) {
        if (port <= 0 || port > 65535) {
            return null;
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }
}
