/*
 * Recognises the firmware-version reply frame (marker 0x05, command 0xD8, length 8) and checks its
 * byte-sum checksum. It then posts the four major/minor pairs as a successful
 * MCUGetFirmwareVersionResult on the Otto bus. Any mismatch returns false without posting.
 */
package com.mirerio.touchoneframework.mcu.handler.application.retro;

import com.mirerio.touchoneframework.mcu.handler.MessageHandler;
import com.mirerio.touchoneframework.mcu.result.application.MCUGetFirmwareVersionResult;
import com.squareup.otto.Bus;

public class RetroMCUFirmwareVersionInfoMessageHandler implements MessageHandler {

    private static final byte MCU_MARKER = 0x05;
    private static final byte MCU_FIRMWAREVERSIONINFO = (byte) 0xD8;

    /**
     * Given at construction; handle posts to it, so it must be non-null before a matching frame
     * arrives.
     */
    private Bus mEventBus = null;

    public RetroMCUFirmwareVersionInfoMessageHandler(final Bus eventBus) {
        mEventBus = eventBus;
    }

    @Override
    public boolean handle(final byte[] data) {

        // Layout is 3 header bytes, 8 payload bytes and 1 checksum byte: 3 + 8 + 1 = 12.
        if (data.length != 12 || data[0] != MCU_MARKER || data[1] != MCU_FIRMWAREVERSIONINFO
                || (data[2] & 0xFF) != 8) {
            return false;
        }

        // All bytes including the trailing checksum must sum to 0 mod 256; e.g. if bytes 0–10 sum
        // to 0x2F3, byte 11 must be 0x0D, since 0xF3 + 0x0D = 0x100 and masking gives 0.
        int calculatedChecksum = 0;

        for (int i = 0; i < data.length; i++) {
            calculatedChecksum += (data[i] & 0xFF);
            calculatedChecksum &= 0xFF;
        }

        if (calculatedChecksum != 0) {
            return false;
        }

        int major0 = (data[3] & 0xFF);
        int minor0 = (data[4] & 0xFF);
        int major1 = (data[5] & 0xFF);
        int minor1 = (data[6] & 0xFF);
        int major2 = (data[7] & 0xFF);
        int minor2 = (data[8] & 0xFF);
        int major3 = (data[9] & 0xFF);
        int minor3 = (data[10] & 0xFF);

        mEventBus.post(new MCUGetFirmwareVersionResult(true,
                major0, minor0, major1, minor1, major2, minor2, major3, minor3));
        return true;
    }
}
