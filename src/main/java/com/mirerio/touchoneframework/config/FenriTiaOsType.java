/*
 * Supported Android OS variants, each carrying a fixed integer code that getCode returns.
 */
package com.mirerio.touchoneframework.config;

public enum FenriTiaOsType {
    Android6(0),
    Android10Go(1);

    private int code;

    FenriTiaOsType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
