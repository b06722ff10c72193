/*
 * Holds manually set address, prefix length, gateway and DNS servers for a STATIC IpConfig; the
 * fields are final, but the DNS list is the caller's own list and is stored as given.
 */
package com.mirerio.touchoneframework.network;

import java.net.InetAddress;
import java.util.ArrayList;

public final class StaticIpConfig {
    public final InetAddress ipAddress;

    public final int networkPrefixLength;

    public final InetAddress gateway;

    public final ArrayList<InetAddress> dnsServers;

    public StaticIpConfig(InetAddress ipAddress, int networkPrefixLength,
                            InetAddress gateway, ArrayList<InetAddress> dnsServers) {
        this.ipAddress = ipAddress;
        this.networkPrefixLength = networkPrefixLength;
        this.gateway = gateway;
        this.dnsServers = dnsServers;
    }

    @Override
    public String toString() {
        return "{" + "ipAddress=" + ipAddress
                + ", networkPrefixLength=" + networkPrefixLength
                + ", gateway=" + gateway
                + ", dnsServers=" + dnsServers
                + '}';
    }
}
