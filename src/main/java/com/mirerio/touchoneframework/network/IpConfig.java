/*
 * Immutable pairing of an assignment mode with its static settings, passed between the network
 * adapter and the Wi-Fi and Ethernet managers.
 */
package com.mirerio.touchoneframework.network;

/**
 * IP configuration for either Wifi or Ethernet.
 */
public final class IpConfig {
    public final IpAssignment ipAssignment;
    public final StaticIpConfig staticIpConfig;

    public IpConfig(IpAssignment ipAssignment, StaticIpConfig staticIpConfig) {
        this.ipAssignment = ipAssignment;
        this.staticIpConfig = staticIpConfig;
    }

    @Override
    public String toString() {
        return "{" + "ipAssignment=" + ipAssignment + ", staticIpConfig=" + staticIpConfig + '}';
    }
}
