/*
 * Recognises the 10-byte reply with marker 0x05, command 0xDF and length 6. It verifies the same
 * modulo-256 byte-sum checksum, then posts the six serial bytes in a RetroMCUGetSerialNumberResult
 * on the bus.
 */
package com.mirerio.touchoneframework.mcu.handler.application.retro;

import com.mirerio.touchoneframework.mcu.handler.MessageHandler;
import com.mirerio.touchoneframework.mcu.result.application.retro.RetroMCUGetSerialNumberResult;
import com.squareup.otto.Bus;

import java.util.Arrays;

public class RetroMCUGetSerialNumberMessageHandler implements MessageHandler {

    private static final byte MCU_MARKER = 0x05;
    private static final byte MCU_GETSERIALNUMBER = (byte) 0xDF;

    private Bus mEventBus = null;

    public RetroMCUGetSerialNumberMessageHandler(final Bus eventBus) {
        mEventBus = eventBus;
    }

    @Override
    public boolean handle(final byte[] data) {

        // Layout is 3 header bytes, 6 serial bytes and 1 checksum byte: 3 + 6 + 1 = 10.
        if (data.length != 10 || data[0] != MCU_MARKER || data[1] != MCU_GETSERIALNUMBER
                || (data[2] & 0xFF) != 6) {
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

        // Copies indexes 3 to 8; the end index 9 is exclusive, so the checksum byte is left out.
        byte[] serialNumber = Arrays.copyOfRange(data, 3, 9);

        mEventBus.post(new RetroMCUGetSerialNumberResult(serialNumber));
        return true;
    }
}
