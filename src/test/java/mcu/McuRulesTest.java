/*
 * The rules the MCU jobs rest on: command frames and their checksums, each reply handler's
 * acceptance and rejection, the receiver's framing per MCU version, sequence tracking, and the
 * Intel HEX parser (data, address and end records, errors, writing back).
 */
package mcu;

import android.app.Application;

import com.mirerio.touchoneframework.mcu.McuManager;
import com.mirerio.touchoneframework.mcu.command.application.*;
import com.mirerio.touchoneframework.mcu.command.application.retro.*;
import com.mirerio.touchoneframework.mcu.command.bootloader.*;
import com.mirerio.touchoneframework.mcu.command.watchdog.retro.RetroMCUEnableWatchdogCommand;
import com.mirerio.touchoneframework.mcu.consumer.MessageConsumer;
import com.mirerio.touchoneframework.mcu.firmware.internal.hexparser.*;
import com.mirerio.touchoneframework.mcu.handler.application.*;
import com.mirerio.touchoneframework.mcu.handler.application.retro.RetroMCUFirmwareVersionInfoMessageHandler;
import com.mirerio.touchoneframework.mcu.handler.bootloader.*;
import com.mirerio.touchoneframework.mcu.newusb.UsbReceiver2;
import com.mirerio.touchoneframework.mcu.result.application.*;
import com.mirerio.touchoneframework.mcu.result.application.retro.RetroMCUGetSerialNumberResult;
import com.mirerio.touchoneframework.mcu.usb.UsbCommunicator;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * Checks the pieces the jobs test relies on without a device or a service. It covers the bytes the
 * command classes build, what each reply handler's handle() returns and posts, how UsbReceiver2
 * frames data for a given MCU version, how MessageConsumer logs gaps in sequence numbers, and the
 * IntelHexFile parser and Parser program. Handlers post to an Otto bus whose catch-all subscriber
 * fills events, so each check can look at both the boolean result and what was posted. b() turns
 * ints into bytes, and pad() zero-extends frames to the fixed lengths the bootloader handlers
 * expect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the manifest's application calls into the .NET runtime
public class McuRulesTest {
    /**
     * A plain list is enough because every handler here is called directly on the test thread.
     */
    private final List<Object> events = new ArrayList<>();
    private final Bus bus = new Bus(ThreadEnforcer.ANY);

    @Before
    public void setUp() {
        bus.register(new Object() {
            @Subscribe public void on(Object event) { events.add(event); }
        });
    }

    private static byte[] b(int... values) {
        // Each int is cast to a byte, keeping its low 8 bits, so 0xFF becomes -1 and a char such
        // as 'E' becomes its code.
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] pad(byte[] bytes, int length) {
        // Arrays.copyOf zero-extends when the length is larger and truncates when it is smaller.
        return Arrays.copyOf(bytes, length);
    }

    @Test
    public void commandFramesCarryLengthSequenceFlagAndChecksum() {
        byte[] v = new MCUSetBuzzerVolumeCommand(150).get();
        assertArrayEquals(b(0x05, 4), Arrays.copyOf(v, 2));
        // Bytes 3 to 5 hold the flag 0x02, then 1, then 99 for the requested volume of 150.
        assertArrayEquals(b(0x02, 1, 99), Arrays.copyOfRange(v, 3, 6));
        // The checksum byte is the XOR of the length, sequence, flag and payload bytes; the 0x05
        // start byte is left out.
        assertEquals(v[1] ^ v[2] ^ v[3] ^ v[4] ^ v[5], v[6]);
        // A requested volume of 0 is sent as 1.
        assertEquals(1, new MCUSetBuzzerVolumeCommand(0).get()[5]);
        // Each command takes the next sequence number when it is built. v took n, the volume-0
        // command took n + 1, and this command takes n + 2.
        assertEquals(v[2] + 2, new MCUGetAddressCommand().get()[2]);
        // A five-byte serial yields an empty frame instead of a shorter one.
        assertEquals(0, new MCUWriteSerialNumberCommand(new byte[5]).get().length);

        byte[] retro = new RetroMCUWriteSerialNumberCommand(b(1, 2, 3, 0xF0, 5, 6)).get();
        assertArrayEquals(b(0xDD, 6, 1, 2, 3, 0xF0, 5, 6), Arrays.copyOf(retro, 8));
        int sum = 0;
        for (byte x : retro) sum += x;
        // Retro frames carry no XOR byte; instead all their bytes, including the trailing one, add
        // up to 0 modulo 256.
        assertEquals(0, sum & 0xFF);
        assertArrayEquals(b(0xFE), new RetroMCUEnableWatchdogCommand().get());
        assertArrayEquals(b(0xD2), new RetroMCUEnableBootloaderCommand().get());

        // Bootloader frames are 64 bytes, with the address little-endian after the command byte:
        // 0x1D036000 becomes 00 60 03 1D.
        assertArrayEquals(pad(b(0x06, 0x00, 0x60, 0x03, 0x1D), 64), new MCUBLProgramCompleteCommand(0x1D036000).get());
        byte[] program = new MCUBLProgramDeviceCommand(0x1D000010, b(7, 8, 9)).get();
        assertArrayEquals(b(0x05, 0x10, 0, 0, 0x1D, 3), Arrays.copyOf(program, 6));
        // The address is little-endian (10 00 00 1D) with the count 3 after it, and the data ends
        // flush with the last three bytes of the 64-byte frame.
        assertArrayEquals(b(7, 8, 9), Arrays.copyOfRange(program, 61, 64));
        // A data length of 57 is refused with an empty frame, both for programming and for
        // reading.
        assertEquals(0, new MCUBLProgramDeviceCommand(0, new byte[57]).get().length);
        assertEquals(0, new MCUBLGetDataCommand(0, 57).get().length);
    }

    @Test
    public void errorHandlerPostsCodesAndConnectionStatusOnlyWhenAnErrorBeginsOrWorsens() {
        MCUErrorMessageHandler handler = new MCUErrorMessageHandler(bus);
        // The codes are ASCII digits, and the events show them as 3, 3 and 5. The repeated 3 posts
        // its code but no new status; the 5 posts FAILURE again.
        for (int code : new int[] {'3', '3', '5'}) {
            assertTrue(handler.handle(b(0x05, 0x06, 1, 'E', 'R', 'R', code, 0)));
        }
        // A non-digit code is refused, and nothing is posted for it.
        assertFalse(handler.handle(b(0x05, 0x06, 1, 'E', 'R', 'R', 'x', 0)));
        // Code 9 posts NO_FIRMWARE instead of FAILURE.
        assertTrue(handler.handle(b(0x05, 0x06, 1, 'E', 'R', 'R', '9', 0)));
        // A frame that stops before the code byte is refused.
        assertFalse(handler.handle(b(0x05, 0x06, 1, 'E', 'R', 'R')));
        List<String> seen = new ArrayList<>();
        for (Object e : events) seen.add(e.toString());
        assertEquals(Arrays.asList("(MCU Error Event Code:3)", "(MCUConnectionStatus: FAILURE)", "(MCU Error Event Code:3)",
                "(MCU Error Event Code:5)", "(MCUConnectionStatus: FAILURE)", "(MCU Error Event Code:9)",
                "(MCUConnectionStatus: NO_FIRMWARE)"), seen);
    }

    @Test
    public void replyHandlersAcceptOnlyTheirOwnFrames() {
        assertTrue(new MCUWatchdogMessageHandler(bus).handle(b(0x05, 0x05, 1, 0xFF, 0x01, 7, 0)));
        // A status value of 7 is outside the range the watchdog handler knows, yet it still counts
        // as handled.
        assertTrue(events.isEmpty()); // out-of-range status: handled, nothing posted
        assertFalse(new MCUWatchdogMessageHandler(bus).handle(b(0x05, 0x06, 1, 0xFF, 0x01, 0, 0)));
        assertFalse(new MCUGetNVMDataInfoMessageHandler(bus).handle(pad(b(0x05, 0, 1, 0xE3), 63)));
        // The address byte is read as signed, so 0x80 comes back as -128.
        assertTrue(new MCUGetKeypadAddressMessageHandler(bus).handle(b(0x05, 4, 1, 0xCF, 1, 0x80, 0, 0)));
        assertEquals(-128, ((MCUGetKeypadAddressResult) events.remove(0)).getAddress());

        byte[] version = b(0x05, 0xD8, 8, 1, 2, 3, 4, 5, 6, 7, 8, 0);
        // The last byte makes all bytes sum to 0 modulo 256; the payload 1 to 8 adds up to 36.
        // Raising it by one breaks the sum, and the handler refuses the frame.
        version[11] = (byte) -(0x05 + 0xD8 + 8 + 36);
        assertTrue(new RetroMCUFirmwareVersionInfoMessageHandler(bus).handle(version));
        version[11]++;
        assertFalse(new RetroMCUFirmwareVersionInfoMessageHandler(bus).handle(version));

        byte[] query = pad(b(0x06, 0x02, 0x38, 0x03, 0x01), 64);
        McuManager.getInstance().setBootloaderMode(true);
        assertFalse(new MCUBLQueryDeviceMessageHandler(bus).handle(query)); // no 0xA5 flag at 58
        // A refused query frame also clears the bootloader flag, not just the result.
        assertFalse(McuManager.getInstance().getBootloaderMode());
        query[58] = (byte) 0xA5;
        query[3] = 0x04;
        assertFalse(new MCUBLQueryDeviceMessageHandler(bus).handle(query)); // unknown family
        query[3] = 0x02;
        assertTrue(new MCUBLQueryDeviceMessageHandler(bus).handle(query));
        // Only an accepted query with a known family turns bootloader mode on.
        assertTrue(McuManager.getInstance().getBootloaderMode());
        McuManager.getInstance().setBootloaderMode(false);

        byte[] data = pad(b(0x06, 0x07, 0x10, 0, 0, 0x1D, 2), 63);
        // A 64-byte data frame is refused; the declared count of 57 on the next check is refused
        // too.
        assertFalse(new MCUBLGetDataMessageHandler(bus).handle(pad(data, 64)));
        data[6] = 57;
        assertFalse(new MCUBLGetDataMessageHandler(bus).handle(data));
    }

    @Test
    public void receiverFramingFollowsTheMcuVersionAndConsumerTracksSequence() throws Exception {
        MessageConsumer consumer = new MessageConsumer(bus, new ArrayList<>());
        UsbReceiver2 receiver = new UsbReceiver2(new UsbCommunicator(RuntimeEnvironment.getApplication(), "p", 1, 2), consumer, "test");
        byte[] retroSerial = b(0x00, 0x05, 0xDF, 6, 1, 2, 3, 4, 5, 6, 0);
        // The checksum byte is set so that the frame's bytes after the leading 0x00 sum to 0
        // modulo 256.
        retroSerial[10] = (byte) -(0x05 + 0xDF + 6 + 21);
        retroSerial = pad(retroSerial, 64);
        receiver.proxy(retroSerial); // read as a version 2/3 application message: no handler takes it
        assertTrue(events.isEmpty());
        consumer.removeMessageHandlers();
        consumer.addInitialRetroHandlers();
        // Version 1 switches the receiver to retro framing, so the same bytes now reach the retro
        // handlers and post exactly one result.
        receiver.setMcuVersion(1);
        receiver.proxy(retroSerial);
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof RetroMCUGetSerialNumberResult);

        ShadowLog.clear();
        // Sequence 6 follows 5 in order. The jump from the starting point to 5 and the jump from 6
        // to 8 each log one dropped message.
        for (int seq : new int[] {5, 6, 8}) consumer.consume(b(0x05, 3, seq, 0x77, 0));
        assertEquals(2, ShadowLog.getLogsForTag("BaseMessageConsumer").stream()
                .filter(l -> l.msg.contains("Dropped")).count()); // 0 -> 5 and 6 -> 8
    }

    /**
     * Uses the standard Intel HEX record types: extended segment (02), data (00), extended linear
     * (04), start linear address (05) and end of file (01). The fourth record is meant to spill
     * across a 64 KiB boundary.
     */
    private static final String HEX = String.join("\n",
            ":020000021230BA", // segment 0x1230 -> base 0x12300
            ":03000300A1A2A314",
            ":020000040002F8", // linear 0x0002 -> base 0x20000
            ":04FFFE00B1B2B3B435", // crosses into 0x30000
            ":0400000500001000E7",
            ":00000001FF", "");

    @Test
    public void intelHexParsesDataAddressAndEndRecords() {
        IntelHexFile file = IntelHexFile.parse(new ByteArrayInputStream(HEX.getBytes(StandardCharsets.US_ASCII)));
        // Segment base 0x12300 plus offset 3 puts A1 to A3 at 0x12303 to 0x12305; reading from
        // 0x12302 for five bytes shows 0xFF at both ends for the unwritten addresses.
        assertArrayEquals(b(0xFF, 0xA1, 0xA2, 0xA3, 0xFF), file.readBytes(0x12302, 5));
        assertArrayEquals(b(0xB1, 0xB2, 0xB3, 0xB4), file.readBytes(0x2FFFE, 4));
        String written = file.toHexFileString();
        // On output, the record that crossed 0x30000 is split: a new linear record for upper
        // 0x0003 is written, then B3 B4 at offset 0.
        assertTrue(written, written.contains(":020000040003F7\n:02000000B3B497"));
        IntelHexFile again = IntelHexFile.parse(new ByteArrayInputStream(written.getBytes(StandardCharsets.US_ASCII)));
        // Parsing the written text and writing it again yields the same text, so the written form
        // is stable.
        assertEquals(written, again.toHexFileString());
        // Both files hold the same bytes across the whole 0x20000-byte span, including the filler
        // between records.
        assertArrayEquals(file.readBytes(0x12300, 0x20000), again.readBytes(0x12300, 0x20000));

        assertCause(HEX.replace("A314", "A315"), ValidationException.class);
        assertCause(HEX.replace(":00000001FF", ""), InvalidFormatException.class);
        assertCause(HEX.replace(":03000300A1A2A314", ":03000300A1A214"), InvalidFormatException.class);
        // Record type 06 is not a known type, so the parse fails.
        assertCause(HEX.replace(":00000001FF", ":00000006FA"), InvalidFormatException.class);
    }

    /**
     * The parser wraps its errors in IllegalArgumentException; only the cause tells a checksum
     * error from a format error.
     */
    private static void assertCause(String hex, Class<?> cause) {
        try {
            IntelHexFile.parse(new ByteArrayInputStream(hex.getBytes(StandardCharsets.US_ASCII)));
            // fail() throws AssertionError, which the catch below does not take, so a file that
            // parses makes the test fail.
            fail("parsed " + hex);
        } catch (IllegalArgumentException e) {
            assertTrue(e.toString(), cause.isInstance(e.getCause()));
        }
    }

    @Test
    public void parserProgramPrintsTheFileBackInIntelHexForm() throws Exception {
        File f = File.createTempFile("mcufw", ".hex");
        Files.write(f.toPath(), HEX.getBytes(StandardCharsets.US_ASCII));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Redirects stdout so Parser.main's printing can be captured; the finally block restores
        // it even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Parser.main(new String[] {f.getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals(IntelHexFile.parse(f.getPath()).toHexFileString() + System.lineSeparator(), printed.toString());
        // The segment address is rewritten in linear form: 0x12300 + 3 = 0x12303, which is 0x10000
        // + 0x2303, so the output opens with upper 0x0001 and offset 0x2303.
        assertTrue(printed.toString().startsWith(":020000040001F9\n:03230300A1A2A3F1"));
    }
}
