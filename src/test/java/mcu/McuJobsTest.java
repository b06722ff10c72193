/*
 * The MCU jobs, each from its start: CustomMcuService with the McuDevice stand-in on Robolectric's
 * USB shadows; commands from the macros, replies as bus events, the bootloader, the firmware update
 * and the firmware asset copy.
 */
package mcu;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.mcu.BaseMcuService;
import com.mirerio.touchoneframework.mcu.McuManager;
import com.mirerio.touchoneframework.mcu.command.Command;
import com.mirerio.touchoneframework.mcu.command.CommandQueue;
import com.mirerio.touchoneframework.mcu.firmware.FWUpdateListener;
import com.mirerio.touchoneframework.mcu.handler.MessageHandler;
import com.mirerio.touchoneframework.mcu.handler.application.retro.RetroMCUGetSerialNumberMessageHandler;
import com.mirerio.touchoneframework.mcu.handler.application.MCUGetSerialNumberMessageHandler;
import com.mirerio.touchoneframework.mcu.macro.ApplicationMacro;
import com.mirerio.touchoneframework.mcu.macro.BootloaderMacro;
import com.mirerio.touchoneframework.mcu.result.application.*;
import com.mirerio.touchoneframework.mcu.result.application.retro.RetroMCUGetSerialNumberResult;
import com.mirerio.touchoneframework.mcu.result.bootloader.*;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import galrerel.CustomMcuService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the MCU service end to end under Robolectric. Each test creates a CustomMcuService or a
 * subclass, binds it, attaches an McuDevice on the shadowed USB link and waits until the service
 * reports a connection with both a reader and a sender. Macros put commands on the static
 * CommandQueue, and the tests then check the frames and fields the device recorded. Replies return
 * through the service's message handlers as events on an Otto bus, where a catch-all subscriber
 * collects them into a list. `until` polls a condition while idling the main looper, and `event`
 * waits for the first event of a type, then takes and removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = McuDevice.Connection.class) // the manifest's application calls into the .NET runtime
public class McuJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the bus subscriber, which may run on the service's threads, while the test thread
     * streams and removes entries; a copy-on-write list lets both happen without a
     * ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * ThreadEnforcer.ANY makes Otto accept posts from any thread, so replies posted off the main
     * thread still reach the subscriber.
     */
    private final Bus bus = new Bus(ThreadEnforcer.ANY);
    /**
     * Set only by connect; the asset-copy test never connects, which is why tearDown null-checks
     * both fields.
     */
    private McuDevice mcu;
    private BaseMcuService service;

    @Before
    public void setUp() {
        // CommandQueue is static and outlives a test, so commands left over from an earlier test
        // would otherwise be sent here and show up among this test's frames.
        CommandQueue.clear();
        // The bootloader flag lives in the McuManager singleton, and some tests leave it true;
        // later tests assume application mode.
        McuManager.getInstance().setBootloaderMode(false);
        bus.register(new Object() {
            // Otto delivers each event to handlers for its whole type hierarchy, so a handler for
            // Object receives every posted event.
            @Subscribe public void on(Object event) { events.add(event); }
        });
    }

    @After
    public void tearDown() {
        // Stops and detaches only what this test created; either can still be null.
        if (service != null) service.stop();
        if (mcu != null) mcu.detach();
        // Cleared again so commands a test queues near its end never reach the next test.
        CommandQueue.clear();
    }

    /**
     * Polls roughly every 10 ms and idles the main looper on each pass, so main-thread work such
     * as LiveData updates can run before the condition is checked again. With ms = 5000 it makes
     * at most about 500 passes before the assertion fails with the given label.
     */
    static void until(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // The check comes before idling, so a condition that is already true returns at once
            // without running the looper.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // An interrupt becomes a test failure rather than being swallowed, so an aborted wait
            // can't pass silently.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    <T> T event(Class<T> type) {
        // Waits up to 10 s for any event of the type. Taking and removing the first match means
        // two calls for the same type, such as the watchdog enabled and disabled results, consume
        // the events in arrival order.
        until(type.getSimpleName(), 10000, () -> events.stream().anyMatch(type::isInstance));
        // get() cannot fail here because until has just seen a match, and only the test thread
        // removes entries.
        T found = type.cast(events.stream().filter(type::isInstance).findFirst().get());
        events.remove(found);
        return found;
    }

    /** A service of the app's kind that adds a message handler of its own, as subclasses do. */
    public static class ExtraHandlerService extends CustomMcuService {
        /**
         * Returns false for every frame, so it never consumes a message; it is only there to be
         * counted in the handler list after the version switches.
         */
        final MessageHandler extra = data -> false;
        /**
         * Runs each time the service rebuilds its handlers; the replies test expects exactly one
         * copy in the list after two rebuilds.
         */
        @Override public void addExtraMessageHandlers() { getExtraMessageHandlers().add(extra); }
    }

    private void connect(int protocol) {
        connect(protocol, CustomMcuService.class);
    }

    /** Creates and binds the service, attaches the MCU stand-in and opens the USB link. */
    private void connect(int protocol, Class<? extends CustomMcuService> serviceClass) {
        // Tests pass 1 before using the retro macros and 2 for all the others; the value is handed
        // straight to McuDevice.
        mcu = new McuDevice(context, protocol);
        mcu.attach();
        // create() runs the service's onCreate under Robolectric; no bind happens until onBind is
        // called by hand on the next line.
        CustomMcuService created = Robolectric.buildService(serviceClass).create().get();
        // The intent names CustomMcuService even for a subclass; the binder only hands back the
        // instance it belongs to, which the next line confirms.
        service = ((BaseMcuService.LocalBinder) created.onBind(new Intent(context, CustomMcuService.class))).getService();
        assertSame(created, service);
        service.setEventBus(bus);
        service.setPackage(context.getPackageName());
        // The USB link opens asynchronously, so the wait needs all three signals together: the
        // connected LiveData is true, and the reader and the sender both exist.
        until("connection", 5000, () -> Boolean.TRUE.equals(service.getUsbConnected().getValue())
                && service.getUsbReader() != null && service.getUsbSender() != null);
    }

    private static int flagOf(byte[] frame) {
        // Frames starting with 0x05 carry the flag at byte 3, after the length and sequence bytes;
        // other frames, like the one-byte retro commands, begin with the flag. Masking gives an
        // unsigned value, so {0xD2} becomes 0xd2 and prints as "d2" instead of a negative number.
        return (frame[0] == 0x05 ? frame[3] : frame[0]) & 0xFF;
    }

    @Test
    public void serviceIsBoundWithTheDotNetStandInAndFollowsTheUsbDevice() {
        connect(2);
        // Creating the service registers its .NET type name with the runtime's type manager, and
        // the runtime maps that name back to the Java class.
        assertTrue(mono.android.TypeManager.activated.contains("Potter.GraphicAnnunciator.CustomMcuService, Potter.GraphicAnnunciator"));
        assertEquals(CustomMcuService.class, mono.android.Runtime.registered.get("Potter.GraphicAnnunciator.CustomMcuService, Potter.GraphicAnnunciator"));
        assertTrue(service.getUsbInfo().isIn8DApplicationMode());
        assertEquals("8D", service.getUsbInfo().getManufacturerName());
        assertTrue(service.getUsbInfo().getDeviceId() > 1000);
        // The built-in firmware version is read from the asset after connection, so the test polls
        // for it rather than reading it once.
        until("firmware", 5000, () -> "3.2.7".equals(service.getBuiltInFirmwareVersion()));
        // The asset's extended linear address record :020000041D00DD sets the upper address bits.
        assertEquals(0x1D000000L, service.getLoadedFirmware().getSegmentAddress());
        // Keeps the current reader so the detach wait can demand a different reader object as well
        // as the disconnected state.
        Object reader = service.getUsbReader();
        mcu.detach();
        until("detach", 5000, () -> Boolean.FALSE.equals(service.getUsbConnected().getValue()) && service.getUsbReader() != reader);
        // With no device attached the reported device id drops to 0.
        assertEquals(0, service.getUsbInfo().getDeviceId());
        // Detaching leaves a reader of its own, and the reattach wait demands that this one be
        // replaced too.
        Object idleReader = service.getUsbReader();
        mcu.attach();
        until("attach", 5000, () -> Boolean.TRUE.equals(service.getUsbConnected().getValue()) && service.getUsbReader() != idleReader);
        // Each readiness change replaced the receiver: one reads, none is left behind.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Receiver1") && t.isAlive()).count());
    }

    @Test
    public void everyApplicationMacroReachesTheMcuAsItsFrame() {
        connect(2);
        byte[] serial = {1, 2, 3, 4, 5, 6};
        byte[] nvm = {9, 8, 7};
        ApplicationMacro.INSTANCE.buzzerBeep(); ApplicationMacro.INSTANCE.buzzerBurglary();
        ApplicationMacro.INSTANCE.buzzerChime(); ApplicationMacro.INSTANCE.buzzerFire();
        ApplicationMacro.INSTANCE.buzzerSteadyBeep(); ApplicationMacro.INSTANCE.buzzerStop();
        ApplicationMacro.INSTANCE.setBuzzerVolume(150);
        ApplicationMacro.INSTANCE.enableWatchdog(); ApplicationMacro.INSTANCE.disableWatchdog(5);
        ApplicationMacro.INSTANCE.resetWatchdog(); ApplicationMacro.INSTANCE.switchWatchdog(true);
        ApplicationMacro.INSTANCE.getSerialNumber(); ApplicationMacro.INSTANCE.setSerialNumber(serial);
        ApplicationMacro.INSTANCE.setAddress(0x1234); ApplicationMacro.INSTANCE.getAddress();
        ApplicationMacro.INSTANCE.setNvmSlot(2, nvm); ApplicationMacro.INSTANCE.getNvmSlot(2);
        ApplicationMacro.INSTANCE.getFirmwareVersionInfo(); ApplicationMacro.INSTANCE.updateModuleStateToReset();
        ApplicationMacro.INSTANCE.forceInit();
        ApplicationMacro.INSTANCE.retroEnableWatchdog(); ApplicationMacro.INSTANCE.retroDisableWatchdog(20);
        ApplicationMacro.INSTANCE.getRetroSerialNumber(); ApplicationMacro.INSTANCE.getRetroFirmwareVersionInfo();
        ApplicationMacro.INSTANCE.setRetroSerialNumber(new byte[] {6, 5, 4, 3, 2, 1});
        ApplicationMacro.INSTANCE.retroSetNvmSlot(4, nvm); ApplicationMacro.INSTANCE.retroGetNvmSlot(4);
        ApplicationMacro.INSTANCE.retroEnterBootloaderMode();
        // The last macro asks for the bootloader, so the wait (up to 30 s) needs both the device
        // in bootloader mode and the service connected again.
        until("bootloader mode", 30000, () -> mcu.bootloader && Boolean.TRUE.equals(service.getUsbConnected().getValue()));
        List<String> flags = mcu.frames().stream().map(f -> Integer.toHexString(flagOf(f))).collect(Collectors.toList());
        // The comparison stops at the first "d2" that indexOf finds, so the frames before the
        // bootloader request must come in exactly this order, and everything sent after it is
        // ignored.
        assertEquals(Arrays.asList("1", "1", "1", "1", "1", "1", "2", "fe", "fd", "ff", "ea", "df", "dc", "dd",
                "cd", "cf", "e2", "e3", "d7", "e1", "e0", "fe", "fd", "de", "d7", "dc", "dd", "e2", "e3", "d2"),
                flags.subList(0, flags.indexOf("d2") + 1)); // the second D2 may meet the MCU already leaving
        assertEquals(99, mcu.volume);
        assertArrayEquals(new byte[] {6, 5, 4, 3, 2, 1}, mcu.serial);
        // setAddress(0x1234) leaves 0x34 on the device: only the low byte of the address reaches
        // it.
        assertEquals(0x34, mcu.keypadAddress);
        // retroSetNvmSlot(4, {9, 8, 7}) is stored as 32 bytes: the three values followed by 29
        // zeros, which Arrays.copyOf also produces.
        assertArrayEquals(Arrays.copyOf(nvm, 32), mcu.nvm.get(4));
        assertEquals(10, mcu.ignoreNullPackets);
        assertEquals(1, mcu.moduleResets);
        McuManager.getInstance().setBootloaderMode(true);
        ApplicationMacro.INSTANCE.buzzerBeep();
        ApplicationMacro.INSTANCE.enterBootloaderMode();
        assertTrue(CommandQueue.isEmpty());
    }

    @Test
    public void mcuRepliesBecomeBusEvents() {
        connect(2, ExtraHandlerService.class);
        // A command that fails to give its bytes costs only itself: the sender goes on.
        CommandQueue.offer(List.of(new Command() {
            @Override public byte[] get() { throw new IllegalStateException("no bytes"); }
            @Override public int delay() { return 0; }
        }));
        ApplicationMacro.INSTANCE.getSerialNumber();
        // The result must carry the serial the device holds, which shows that the earlier throwing
        // command did not stop the reply path.
        assertArrayEquals(mcu.serial, event(MCUGetSerialNumberResult.class).getData());
        ApplicationMacro.INSTANCE.getFirmwareVersionInfo();
        MCUGetFirmwareVersionResult version = event(MCUGetFirmwareVersionResult.class);
        assertEquals(2, version.getBootloaderVersionMajor());
        assertEquals(4, version.getBootloaderVersionMinor());
        ApplicationMacro.INSTANCE.getAddress();
        assertEquals(0x21, event(MCUGetKeypadAddressResult.class).getAddress());
        ApplicationMacro.INSTANCE.setNvmSlot(3, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        ApplicationMacro.INSTANCE.getNvmSlot(3);
        // Nine bytes were written to slot 3, but only the first eight come back in the result.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, event(MCUGetNVMDataInfoResult.class).getData());
        ApplicationMacro.INSTANCE.enableWatchdog();
        assertEquals(MCUWatchdogResult.WATCHDOG_ENABLED, event(MCUWatchdogResult.class).getWatchdogMessage());
        ApplicationMacro.INSTANCE.disableWatchdog(5);
        assertEquals(MCUWatchdogResult.WATCHDOG_DISABLED, event(MCUWatchdogResult.class).getWatchdogMessage());
        // The version reported by an 8D device switches the handlers and the framing.
        service.setActualMCUVersion(1, 0, 0);
        // Version 1 puts the retro serial-number handler at the front of the list.
        assertTrue(service.getMessageConsumer().getMessageHandlers().get(0) instanceof RetroMCUGetSerialNumberMessageHandler);
        service.setActualMCUVersion(3, 0, 0);
        List<MessageHandler> handlers = service.getMessageConsumer().getMessageHandlers();
        assertTrue(handlers.get(0) instanceof MCUGetSerialNumberMessageHandler);
        // After two rebuilds, the subclass's extra handler appears exactly once, neither dropped
        // nor duplicated.
        assertEquals(1, Collections.frequency(handlers, ((ExtraHandlerService) service).extra));
    }

    @Test
    public void retroMcuRepliesBecomeBusEvents() {
        connect(1);
        // Switches the handlers to the retro set before the retro macros are sent; without it the
        // retro replies would not become these result types.
        service.setActualMCUVersion(1, 4, 1);
        ApplicationMacro.INSTANCE.getRetroSerialNumber();
        assertArrayEquals(mcu.serial, event(RetroMCUGetSerialNumberResult.class).getSerialNumber());
        ApplicationMacro.INSTANCE.getRetroFirmwareVersionInfo();
        // The retro device reports bootloader major version 1, where the protocol-2 device in the
        // test above reports 2.
        assertEquals(1, event(MCUGetFirmwareVersionResult.class).getBootloaderVersionMajor());
        ApplicationMacro.INSTANCE.retroSetNvmSlot(7, new byte[] {42});
        ApplicationMacro.INSTANCE.retroGetNvmSlot(7);
        MCUGetNVMDataInfoResult nvm = event(MCUGetNVMDataInfoResult.class);
        // The slot number comes back in the result along with its data.
        assertEquals(7, nvm.getSlot());
        assertEquals(42, nvm.getData()[0]);
        ApplicationMacro.INSTANCE.retroEnableWatchdog();
        assertEquals(MCUWatchdogResult.WATCHDOG_ENABLED, event(MCUWatchdogResult.class).getWatchdogMessage());
    }

    @Test
    public void bootloaderMacroWorksOnlyInBootloaderMode() {
        connect(2);
        BootloaderMacro.INSTANCE.eraseDevice();
        // In application mode, bootloader macros are refused before they reach the queue.
        assertTrue(CommandQueue.isEmpty());
        // An application-mode MCU rejects the query with an error; no bootloader answer comes.
        BootloaderMacro.INSTANCE.queryDevice();
        assertEquals(2, event(MCUErrorEvent.class).getErrorCode());
        // The error posts three events in order: the code, a FAILURE connection status, and a
        // query result of type NONE.
        assertEquals(MCUUpdateConnectionEvent.ConnectionStatus.FAILURE, event(MCUUpdateConnectionEvent.class).getConnectionStatus());
        assertEquals(MCUBLQueryDeviceResult2.QueryDeviceType.NONE, event(MCUBLQueryDeviceResult2.class).getType());

        ApplicationMacro.INSTANCE.enterBootloaderMode();
        // The mode switch reconnects the USB device, so the test waits for usbInfo to report
        // bootloader mode.
        until("bootloader", 30000, () -> service.getUsbInfo().isIn8DBootloaderMode());
        BootloaderMacro.INSTANCE.queryDevice();
        MCUBLQueryDeviceResult2 query = event(MCUBLQueryDeviceResult2.class);
        assertEquals(MCUBLQueryDeviceResult2.QueryDeviceType.PROGRAM_MEMORY, query.getType());
        assertEquals(0x1D000000, query.getBaseAddress());
        // The accepted query-device reply is what set this flag; the rules test shows the same
        // handler clearing it when a frame is bad.
        assertTrue(McuManager.getInstance().getBootloaderMode());
        byte[] data = {11, 12, 13, 14};
        BootloaderMacro.INSTANCE.unlockConfig(false);
        BootloaderMacro.INSTANCE.eraseDevice();
        BootloaderMacro.INSTANCE.programDevice(0x1D000010, data);
        BootloaderMacro.INSTANCE.getData(0x1D00000E, 6);
        MCUBLGetDataResult read = event(MCUBLGetDataResult.class);
        assertEquals(0x1D00000EL, read.getAddress());
        // The read starts two bytes below the programmed data. 0x1D00000E and 0x1D00000F were
        // erased and read 0xFF (-1), and 0x1D000010 to 0x1D000013 hold 11 to 14.
        assertArrayEquals(new byte[] {-1, -1, 11, 12, 13, 14}, read.getData());
        BootloaderMacro.INSTANCE.programComplete(0x1D036000);
        BootloaderMacro.INSTANCE.signFlash();
        BootloaderMacro.INSTANCE.queryExtendedInfo();
        assertEquals(4096L, event(MCUBLQueryExtendedInfoResult.class).getErasePageSize());
        // unlockConfig(false) leaves the device's configuration unlocked.
        assertFalse(mcu.configLocked);
        assertTrue(mcu.signed);
        assertEquals(0x1D036000L, mcu.completeAddress);
        BootloaderMacro.INSTANCE.queryDevice();
        event(MCUBLQueryDeviceResult2.class);
        BootloaderMacro.INSTANCE.resetDevice();
        // resetDevice brings the device back in application mode; reconnecting can take a while,
        // hence the 30 s limit.
        until("application mode", 30000, () -> service.getUsbInfo().isIn8DApplicationMode());
    }

    @Test
    public void firmwareUpdateProgramsTheMcu() throws Exception {
        // The service is created but never connected, and the input stream is empty; the update
        // tool must then report failure through the listener.
        service = Robolectric.buildService(CustomMcuService.class).create().get();
        List<String> failed = new CopyOnWriteArrayList<>();
        FenriTiaManager.getInstance().getFirmwareUpdateTool(service).updateFromInputStream(
                new ByteArrayInputStream(new byte[0]), listener(failed));
        until("failure", 5000, () -> failed.contains("failure"));
        service = null;

        connect(2);
        String hex = ":020000041D00DD\n:0400000001020304F2\n:020000041D02DB\n:02001000A55AEF\n:00000001FF\n";
        List<String> steps = new CopyOnWriteArrayList<>();
        FenriTiaManager.getInstance().getFirmwareUpdateTool(service).updateFromInputStream(
                new ByteArrayInputStream(hex.getBytes(StandardCharsets.US_ASCII)), listener(steps));
        // The whole bootloader round trip runs here, so the wait is long and accepts either
        // outcome; the step list then shows which one happened.
        until("update", 300000, () -> steps.contains("success") || steps.contains("failure"));
        // Progress messages starting with "Waiting for sending" are removed before comparing, so
        // only the named stages and their order are checked.
        assertEquals(Arrays.asList("Entering bootloader mode", "Waiting for device to disconnect",
                "Waiting for device to reconnect", "Querying device", "Erasing the MCU app", "Parsing firmware file",
                "Sending new FW to MCU", "Finalizing programming", "Signing the new MCU app", "Resetting MCU",
                "Waiting for device to disconnect", "Waiting for device to reconnect", "Complete", "success"),
                steps.stream().filter(s -> !s.startsWith("Waiting for sending")).collect(Collectors.toList()));
        // Four programmed bytes, then 0xFF (-1) for the next address, which the file never wrote.
        assertArrayEquals(new byte[] {1, 2, 3, 4, -1}, mcu.flash(0x1D000000L, 5));
        assertArrayEquals(new byte[] {(byte) 0xA5, 0x5A}, mcu.flash(0x1D020010L, 2));
        assertTrue(mcu.signed);
        // After the final reset the device is back in application mode.
        assertFalse(mcu.bootloader);
    }

    /**
     * Records a progress message only when it differs from the last one recorded, so repeated
     * updates with the same text count once. "success" and "failure" are added as markers for the
     * until conditions to find.
     */
    private static FWUpdateListener listener(List<String> steps) {
        return new FWUpdateListener() {
            @Override public void onProgress(int progress, String message) {
                if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(message)) steps.add(message);
            }
            @Override public void onSuccess() { steps.add("success"); }
            @Override public void onFailure(Throwable throwable) { steps.add("failure"); }
        };
    }

    @Test
    public void firmwareAssetIsCopiedIntoTheNamedFile() throws Exception {
        File dir = context.getFilesDir();
        // Returns true once the asset is copied under the given file name in the given directory.
        assertTrue(McuManager.getInstance().copyFirmwareFromAssets(context, "mcufirmware.hex", dir.getPath(), "fw.hex"));
        byte[] expected = context.getAssets().open("mcufirmware.hex").readAllBytes();
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "fw.hex").toPath()));
        // A missing asset makes the copy return false, not throw.
        assertFalse(McuManager.getInstance().copyFirmwareFromAssets(context, "missing.hex", dir.getPath(), "x.hex"));
    }
}
