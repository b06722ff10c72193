/*
 * Matches frames starting 0x05 0xFF 0x03 0xFF 0xFF and posts byte 5 as an MCUWatchdogResult on the
 * bus.
 */
package com.mirerio.touchoneframework.mcu.handler.application.retro;

import com.mirerio.touchoneframework.mcu.handler.MessageHandler;
import com.mirerio.touchoneframework.mcu.result.application.MCUWatchdogResult;
import com.squareup.otto.Bus;

public class RetroMCUWatchdogMessageHandler implements MessageHandler {

    private static final byte MCU_MARKER = 0x05;

    private Bus mEventBus = null;

    public RetroMCUWatchdogMessageHandler(final Bus eventBus) {
        mEventBus = eventBus;
    }

    @Override
    public boolean handle(final byte[] data) {

        // Length is only a lower bound, so longer frames also match; bytes after index 5 are
        // ignored.
        if (data.length < 6 || data[0] != MCU_MARKER ||
                (data[1] & 0xFF) != 0xFF ||
                (data[2] & 0xFF) != 0x03 ||
                (data[3] & 0xFF) != 0xFF ||
                (data[4] & 0xFF) != 0xFF) {
            return false;
        }

        // Passes the raw signed byte, not masked with 0xFF.
        mEventBus.post(new MCUWatchdogResult(data[5]));
        return true;
    }
}
