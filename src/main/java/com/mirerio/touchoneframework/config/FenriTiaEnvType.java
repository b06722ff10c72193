/*
 * Deployment environments, each paired with a fixed integer code that getCode returns.
 */
package com.mirerio.touchoneframework.config;

public enum FenriTiaEnvType {
    PRODUCTION(0),
    DEVELOPMENT(1),
    BETA(2);

    private int code;

    FenriTiaEnvType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
