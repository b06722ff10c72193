/*
 * Names how an interface gets its IP settings, as carried by IpConfig.
 */
package com.mirerio.touchoneframework.network;

public enum IpAssignment {
    /* Use statically configured IP settings */
    STATIC,
    /* Use dynamically configured IP settings */
    DHCP,
    /* No IP details are assigned */
    UNASSIGNED
}
