/*
 * Wraps the Wi-Fi and Ethernet IP managers behind one object whose calls never throw: on any
 * Throwable the getters return null and the setters do nothing, after printing the stack trace. It
 * also switches IPv6 on or off for eth0 and wlan0 by running shell commands that write to each
 * interface's kernel disable flag.
 */
package com.mirerio.touchoneframework.network;

import android.content.Context;

import fenritia.wifi.WifiIpManager;

import fenritia.ethernet.EthernetIpManager;

import codec.ShellCommands;

public final class NetworkConfigAdapter {

    private final EthernetIpManager ethernetManager;

    private final WifiIpManager wifiManager;

    public NetworkConfigAdapter(Context context) {
        this.wifiManager = new WifiIpManager(context);
        this.ethernetManager = new EthernetIpManager(context);
    }

    public IpConfig getEthernetIpConfig() {
        // Stays null if the manager throws, so callers must check for null.
        IpConfig ipConfig = null;
        try {
            ipConfig = ethernetManager.getIpConfig();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ipConfig;
    }

    public IpConfig getWifiIpConfig() {
        IpConfig ipConfig = null;
        try {
            ipConfig = wifiManager.getIpConfig();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ipConfig;
    }

    public void setEthernetIpConfig(IpConfig config) {
        try {
            ethernetManager.setIpConfig(config);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setWifiIpConfig(IpConfig config) {
        try {
            wifiManager.setIpConfig(config);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Writes 0 (enable) or 1 (disable) to the IPv6 switch of eth0 and wlan0
    public boolean changeIPV6Status(boolean isEnable) {
        String[] cmds = new String[2];
        cmds[0] = "/system/bin/echo " + ((isEnable) ? 0 : 1) + " > /proc/sys/net/ipv6/conf/eth0/disable_ipv6";
        cmds[1] = "/system/bin/echo " + ((isEnable) ? 0 : 1) + " > /proc/sys/net/ipv6/conf/wlan0/disable_ipv6";
        // Stops at the first command with a nonzero exit code, so a failure on eth0 leaves wlan0
        // unchanged and returns false.
        for (int i = 0; i < cmds.length; i++) {
            if (ShellCommands.run(cmds[i], true).exitCode != 0) {
                return false;
            }
        }
        return true;
    }

}
