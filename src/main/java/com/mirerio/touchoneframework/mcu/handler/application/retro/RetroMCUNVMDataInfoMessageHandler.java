/*
 * Recognises the 37-byte NVM data reply, where byte 2 is a sub-command and byte 3 the payload
 * length 32. It checks the modulo-256 byte-sum, then posts the sub-command and 32 data bytes as an
 * MCUGetNVMDataInfoResult.
 */
package com.mirerio.touchoneframework.mcu.handler.application.retro;

import com.mirerio.touchoneframework.mcu.handler.MessageHandler;
import com.mirerio.touchoneframework.mcu.result.application.MCUGetNVMDataInfoResult;
import com.squareup.otto.Bus;

import java.util.Arrays;

public class RetroMCUNVMDataInfoMessageHandler implements MessageHandler {

    private static final byte MCU_MARKER = 0x05;
    private static final byte MCU_NVMDATAINFO = (byte) 0xE4;

    private Bus mEventBus = null;

    public RetroMCUNVMDataInfoMessageHandler(final Bus eventBus) {
        mEventBus = eventBus;
    }

    @Override
    public boolean handle(final byte[] data) {

        // Byte 2 is not tested, so any sub-command passes; 4 header bytes + 32 data + 1 checksum =
        // 37.
        if (data.length != 37 || data[0] != MCU_MARKER || data[1] != MCU_NVMDATAINFO
                || ((data[3] & 0xFF) != 32)) {
            return false;
        }

        int calculatedChecksum = 0;

        for (int i = 0; i < data.length; i++) {
            calculatedChecksum += (data[i] & 0xFF);
            calculatedChecksum &= 0xFF;
        }

        if (calculatedChecksum != 0) {
            return false;
        }

        byte subCommand = data[2];
        // Indexes 4 through 35; the exclusive end 36 leaves out the checksum byte.
        byte[] actualData = Arrays.copyOfRange(data, 4, 36);

        mEventBus.post(new MCUGetNVMDataInfoResult(subCommand, actualData));
        return true;
    }
}
