/*
 * Stand-in for the 8D MCU board on USB, run on Robolectric's USB shadows (use it with
 * @Config(shadows = McuDevice.Connection.class)). attach() makes it appear to UsbManager with
 * BaseMcuService's default ids (vendor 4660, product 43981, manufacturer "8D", product
 * "8D MCU", or "8D MCU Bootloader" in bootloader mode), with permission granted, and broadcasts
 * USB_DEVICE_ATTACHED; detach() removes it and broadcasts USB_DEVICE_DETACHED. Each transfer the
 * host writes on the connection is one frame the device reads (frames() lists them). Replies go
 * back as 64-byte packets through the connection's incoming data (read by UsbRequest):
 *  - application mode, protocol 2/3: [0x05, n, seq, flag, data..., xor] with n = data + 3 and the
 *    XOR over bytes 1..n+1; errors are flag 'E' with data "RR" and a digit (1 bad checksum or
 *    length, 2 unknown command);
 *  - application mode, protocol 1 (retro): [seq, 0x05, cmd, len, data..., sum] whose bytes from
 *    0x05 on sum to 0 (NVM: [seq, 0x05, 0xE4, slot, 32, data, sum]);
 *  - bootloader mode: [0x00, 0x06, command, result...] in the layout of the Microchip HID bootloader.
 * Commands understood (either framing): buzzer, volume, serial read/unlock/write, firmware version,
 * keypad address get/set, NVM read/write, comms watchdog enable/delay/reset/switch, null packets,
 * module reset, enter bootloader. Entering the bootloader, and reset in bootloader mode, detach the
 * device and attach it again REBOOT_MS later in the other mode. The bootloader answers query device,
 * get data and extended info, and takes unlock config, erase, program, complete and sign.
 */
package mcu;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class McuDevice {
    public static final int VENDOR_ID = 4660;
    public static final int PRODUCT_ID = 43981;
    public static final String MANUFACTURER = "8D";
    public static final long APP_START = 0x1D000000L;
    public static final int APP_LENGTH = 0x36000;
    public static final long REBOOT_MS = 3000;
    private static final int PACKET = 64;
    private static final Map<String, McuDevice> DEVICES = new ConcurrentHashMap<>();
    private static int nextAddress = 2;
    /** Commands sent bare (retro framing, and the few BaseCommand frames of protocol 2/3). */
    private static final String RAW_FLAGS = "\u00D2\u00D7\u00DE\u00DC\u00DD\u00FE\u00FF\u00FD\u00E3\u00E2\u00E0\u00E1\u00EA";

    private final Context context;
    private final int protocol;
    private final List<byte[]> frames = new CopyOnWriteArrayList<>();

    // Device state, changed only by the commands it receives.
    public volatile boolean bootloader;
    public byte[] serial = {0x01, (byte) 0x80, 0x00, 0x00, 0x01, 0x02};
    public boolean serialUnlocked;
    public int keypadAddress = 0x21;
    public int volume = 50;
    public byte[] rhythm;
    public boolean watchdogEnabled;
    public int ignoreNullPackets;
    public int moduleResets;
    public final Map<Integer, byte[]> nvm = new HashMap<>();
    public final byte[] flash = new byte[APP_LENGTH];
    public boolean configLocked = true;
    public boolean signed = true;
    public long completeAddress;
    private int sequence = 1;

    private volatile UsbDevice device;
    private volatile Link link;

    public McuDevice(Context context) {
        this(context, 2);
    }

    /** protocol: the MCU's major version, 1 for the retro framing, 2 or 3 for the current one. */
    public McuDevice(Context context, int protocol) {
        this.context = context.getApplicationContext();
        this.protocol = protocol;
        Arrays.fill(flash, (byte) 0xFF);
    }

    /** Every transfer the host wrote to the device, in order. */
    public List<byte[]> frames() {
        return frames;
    }

    public byte[] flash(long address, int length) {
        return Arrays.copyOfRange(flash, (int) (address - APP_START), (int) (address - APP_START) + length);
    }

    public synchronized void attach() {
        String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
        UsbEndpoint in = new UsbEndpoint(0x81, 2, PACKET, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, 2, PACKET, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "MCU", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "MCU", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        device = new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, MANUFACTURER,
                bootloader ? "8D MCU Bootloader" : "8D MCU", "1.0",
                new UsbConfiguration[] {configuration}, "MCU0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "MCU0001"; }
                });
        DEVICES.put(name, this);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public synchronized void detach() {
        UsbDevice gone = device;
        if (gone == null) return;
        device = null;
        DEVICES.remove(gone.getDeviceName());
        if (link != null) link.stop();
        link = null;
        shadowOf(usbManager()).removeUsbDevice(gone);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, gone);
    }

    private UsbManager usbManager() {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private void broadcast(String action, UsbDevice usbDevice) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** Detaches, then comes back in the other mode after REBOOT_MS. */
    private void reboot(boolean toBootloader) {
        detach();
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(REBOOT_MS);
            } catch (InterruptedException e) {
                return;
            }
            bootloader = toBootloader;
            attach();
        }, "McuDevice-reboot");
        t.setDaemon(true);
        t.start();
    }

    /** One opened connection: a thread takes the host's transfers and writes the replies. */
    private final class Link {
        final ShadowUsbDeviceConnection connection;
        final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        final Thread thread;
        volatile boolean running = true;

        Link(ShadowUsbDeviceConnection connection) {
            this.connection = connection;
            thread = new Thread(this::run, "McuDevice");
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            running = false;
            if (Thread.currentThread() != thread) thread.interrupt();
        }

        void run() {
            while (running) {
                try {
                    byte[] frame = inbox.take();
                    synchronized (McuDevice.this) {
                        if (bootloader) onBootloaderFrame(frame, this);
                        else onApplicationFrame(frame, this);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        void send(byte[] packet) {
            if (running) connection.writeIncomingData(Arrays.copyOf(packet, PACKET));
        }
    }

    private void onApplicationFrame(byte[] f, Link l) {
        int flag = f[0] & 0xFF;
        byte[] data = new byte[0];
        if (flag == 0x05 && f.length > 1) {
            // [0x05, n, seq, flag, payload, xor]
            int n = f[1] & 0xFF;
            byte xor = 0;
            for (int i = 1; i < f.length - 1; i++) xor ^= f[i];
            if (f.length != n + 3 || n < 2 || xor != f[f.length - 1]) {
                error(l, 1);
                return;
            }
            flag = f[3] & 0xFF;
            data = Arrays.copyOfRange(f, 4, f.length - 1);
        } else if (f.length > 2 && (flag == 0xDD || flag == 0xE2 || flag == 0xE0)) {
            // retro frames with a sum checksum
            int sum = 0;
            for (byte b : f) sum += b & 0xFF;
            if ((sum & 0xFF) != 0) {
                error(l, 1);
                return;
            }
            data = Arrays.copyOfRange(f, flag == 0xDD ? 2 : 1, f.length - 1);
        } else if (RAW_FLAGS.indexOf((char) flag) < 0) {
            error(l, 2);
            return;
        } else if (f.length > 1) {
            data = Arrays.copyOfRange(f, 1, f.length);
        }
        switch (flag) {
            case 0x01: rhythm = data; break;
            case 0x02: volume = data[1]; break;
            case 0xDF: case 0xDE: replySerial(l); break;
            case 0xDC: serialUnlocked = true; break;
            case 0xDD:
                if (serialUnlocked && data.length == 6) serial = data;
                serialUnlocked = false;
                break;
            case 0xD7: replyVersion(l); break;
            case 0xCF: reply(l, 0xCF, new byte[] {1, (byte) keypadAddress}); break;
            case 0xCD: keypadAddress = data[0] & 0xFF; break;
            case 0xE3: replyNvm(l, data[0] & 0xFF); break;
            case 0xE2: nvm.put(data[0] & 0xFF, Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF))); break;
            case 0xFE: watchdogEnabled = true; replyWatchdog(l); break;
            case 0xFD: watchdogEnabled = false; replyWatchdog(l); break;
            case 0xFF: if (protocol == 1) replyWatchdog(l); break;
            case 0xEA: watchdogEnabled = data[0] == 1; replyWatchdog(l); break;
            case 0xE0: ignoreNullPackets = data[0] & 0xFF; break;
            case 0xE1: moduleResets++; break;
            case 0xD2: reboot(true); break;
            default: error(l, 2);
        }
    }

    private void onBootloaderFrame(byte[] f, Link l) {
        if (f.length != PACKET) return;
        long address = (f[1] & 0xFFL) | (f[2] & 0xFFL) << 8 | (f[3] & 0xFFL) << 16 | (f[4] & 0xFFL) << 24;
        int size = f[5] & 0xFF;
        byte[] r = new byte[PACKET];
        r[1] = 0x06;
        r[2] = f[0];
        switch (f[0]) {
            case 0x02: // query device: one program memory region, then the end of the list
                r[3] = 0x38;
                r[4] = 0x03;
                r[5] = 0x01;
                putLE(r, 6, APP_START);
                putLE(r, 10, APP_LENGTH);
                r[14] = (byte) 0xFF;
                r[59] = (byte) 0xA5;
                l.send(r);
                break;
            case 0x03: configLocked = f[1] == 1; break;
            case 0x04: Arrays.fill(flash, (byte) 0xFF); signed = false; break;
            case 0x05:
                if (address >= APP_START && address + size <= APP_START + APP_LENGTH) {
                    System.arraycopy(f, PACKET - size, flash, (int) (address - APP_START), size);
                }
                break;
            case 0x06: completeAddress = address; break;
            case 0x07:
                for (int i = 1; i <= 5; i++) r[2 + i] = f[i];
                System.arraycopy(flash(address, size), 0, r, PACKET - size, size);
                l.send(r);
                break;
            case 0x08: reboot(false); break;
            case 0x09: signed = true; break;
            case 0x0C:
                // bootloader version 1.0 and application version as words (low byte first), the
                // signature address and value, and the erase page size
                byte[] info = {0, 1, 1, (byte) protocol};
                System.arraycopy(info, 0, r, 3, info.length);
                putLE(r, 7, APP_START);
                r[11] = 0x0D;
                r[12] = 0x60;
                putLE(r, 13, 4096);
                l.send(r);
                break;
            default: break;
        }
    }

    private static void putLE(byte[] r, int at, long value) {
        for (int i = 0; i < 4; i++) r[at + i] = (byte) (value >> (8 * i));
    }

    private void replySerial(Link l) {
        if (protocol == 1) retro(l, 0xDF, serial); else reply(l, 0xDF, serial);
    }

    private void replyVersion(Link l) {
        byte[] v = {(byte) protocol, 4, 1, 1, 0, 0, 1, 2};
        if (protocol == 1) retro(l, 0xD8, v); else reply(l, 0xD7, v);
    }

    private void replyNvm(Link l, int slot) {
        byte[] data = Arrays.copyOf(nvm.getOrDefault(slot, new byte[0]), 32);
        if (protocol != 1) {
            reply(l, 0xE3, data);
            return;
        }
        byte[] m = new byte[37];
        m[0] = 0x05;
        m[1] = (byte) 0xE4;
        m[2] = (byte) slot;
        m[3] = 32;
        System.arraycopy(data, 0, m, 4, 32);
        sendRetro(l, m);
    }

    private void replyWatchdog(Link l) {
        byte state = (byte) (watchdogEnabled ? 0 : 1);
        if (protocol == 1) retro(l, 0xFF, new byte[] {(byte) 0xFF, (byte) 0xFF, state});
        else reply(l, 0xFF, new byte[] {1, state});
    }

    private void error(Link l, int code) {
        if (protocol != 1) reply(l, 'E', new byte[] {'R', 'R', (byte) ('0' + code)});
    }

    private void reply(Link l, int flag, byte[] data) {
        byte[] p = new byte[data.length + 5];
        p[0] = 0x05;
        p[1] = (byte) (data.length + 3);
        p[2] = (byte) sequence++;
        p[3] = (byte) flag;
        System.arraycopy(data, 0, p, 4, data.length);
        for (int i = 1; i < p.length - 1; i++) p[p.length - 1] ^= p[i];
        l.send(p);
    }

    private void retro(Link l, int cmd, byte[] data) {
        byte[] m = new byte[data.length + 4];
        m[0] = 0x05;
        m[1] = (byte) cmd;
        m[2] = (byte) data.length;
        System.arraycopy(data, 0, m, 3, data.length);
        sendRetro(l, m);
    }

    /** Completes the sum checksum in the last byte and puts the sequence byte in front. */
    private void sendRetro(Link l, byte[] m) {
        int sum = 0;
        for (int i = 0; i < m.length - 1; i++) sum += m[i] & 0xFF;
        m[m.length - 1] = (byte) -sum;
        byte[] p = new byte[m.length + 1];
        p[0] = (byte) sequence++;
        System.arraycopy(m, 0, p, 1, m.length);
        l.send(p);
    }

    /** The connection shadow that hands each OUT transfer on an McuDevice to that device. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject private UsbDeviceConnection real;
        private McuDevice mcu;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean claimed = super.claimInterface(usbInterface, force);
            UsbDevice usbDevice = ReflectionHelpers.getField(real, "mDevice");
            mcu = DEVICES.get(usbDevice.getDeviceName());
            if (claimed && mcu != null) {
                synchronized (mcu) {
                    if (mcu.link != null) mcu.link.stop();
                    mcu.link = mcu.new Link(this);
                }
            }
            return claimed;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (mcu == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            Link l = mcu.link;
            if (l == null || l.connection != this || !l.running) return -1;
            byte[] frame = Arrays.copyOfRange(buffer, offset, offset + length);
            mcu.frames.add(frame);
            l.inbox.add(frame);
            return length;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
