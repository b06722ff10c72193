/*
 * Settings pages, each tied to a fixed int code that getCode returns to callers.
 */
package com.mirerio.touchoneframework.setting;

public enum SettingPageType {

    WIFI(0),

    BLUETOOTH(1),

    DISPLAY_SLEEP(2),

    SOUND(3),

    DATE_TIME(4),

    ABOUT(5);

    private int code;

    private SettingPageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
