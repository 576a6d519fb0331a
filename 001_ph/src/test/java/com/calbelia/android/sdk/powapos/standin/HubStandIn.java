package com.calbelia.android.sdk.powapos.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.hardware.usb.UsbAccessory;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.calbelia.android.sdk.powapos.common.communication.PowaMsgHeader;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.stream.Stream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the PowaPOS hub: the MCU with its printer, cash drawer, rotation sensor, HID and
 * USB COM ports, plugged into Robolectric's USB host as the first id of PowaUsbConstants
 * (interface 0 of class 255/255/255 with bulk IN and OUT). It answers the host's packets in the
 * hub's wire format (constants from PowaMsgHeader; below, those only the hub sends)
 * and can raise the hub's events.
 *
 * Use: HubStandIn hub = HubStandIn.attach(context) (attach(context, false): no USB permission yet;
 * attachAccessory(context): accessory mode), then hub.sendAttached(type), sendDetached(type),
 * sendOutOfPaper(), sendRotation(on), sendDeviceData(type, bytes), ignoreNext(command), detach();
 * what it got: printed(), printedText(), drawerOpen, usbWritten, updateImage(), mcuCommands(),
 * received. It restarts itself on MCU_RESET. HubStandIn.await(condition) runs the main looper
 * until the condition holds (5 s at most); call it from the test thread.
 */
public class HubStandIn {

    // The MCU's end-command answer, its events, and its answers to an update or boot-code start.
    private static final byte MCU_END = 0x07;
    private static final byte MCU_ATTACHED = 0x08;
    private static final byte MCU_DETACHED = 0x09;
    private static final byte UPDATE_GO_ON = (byte) 0xF2;
    private static final byte UPDATE_REFUSED = (byte) 0xF1;
    private static final byte BOOT_CODE_GO_ON = (byte) 0xF8;
    private static final byte BOOT_CODE_REJECTED = (byte) 0x5A;

    private static final Map<UsbInterface, HubStandIn> byInterface = new ConcurrentHashMap<>();
    private static final Map<UsbDeviceConnection, HubStandIn> byConnection = new ConcurrentHashMap<>();
    private static final List<HubStandIn> attached = new CopyOnWriteArrayList<>();
    private static final Map<UsbAccessory, HubStandIn> accessories = new ConcurrentHashMap<>();
    private static int deviceCount;
    private SocketChannel hostEnd;
    private SocketChannel hubEnd;
    private int hostFd = -1;

    public final UsbDevice device;
    private final Context context;
    // Transfers to the host, one queue per connection so that a new connection starts clean.
    private final Map<UsbDeviceConnection, LinkedBlockingQueue<byte[]>> toHost = new ConcurrentHashMap<>();
    private volatile LinkedBlockingQueue<byte[]> current = new LinkedBlockingQueue<>();
    private volatile boolean rebootPending;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Set<Byte> unanswered = Collections.synchronizedSet(new java.util.HashSet<Byte>());

    /** What the MCU reports about itself. */
    public volatile String firmwareVersion = "1.0.0.3";
    public volatile String hardwareVersion = "T25-2";
    public volatile String serialNumber = "PW00012345";
    public volatile String systemConfiguration = "printer=T25;drawers=1;usbPorts=4";
    /** The largest bootloader image the MCU takes. */
    public static final int BOOT_CODE_SIZE = 4096;
    /** The drawer opens on an open request and stays open until a test closes it. */
    public volatile boolean drawerOpen;
    public volatile boolean rotated;
    /** While out of paper the printer refuses print data. */
    public volatile boolean paperOut;
    /** The next update start is refused; cleared once the refusal is sent. */
    public volatile boolean refuseUpdate;
    /** Bulk OUT transfers from the host fail. */
    public volatile boolean failTransfers;
    /** Each packet to the host goes out in two USB transfers. */
    public volatile boolean splitTransfers;
    /** Every packet the host sent, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** Data the host wrote to each USB COM port (device type value to bytes). */
    public final Map<Integer, ByteArrayOutputStream> usbWritten = new ConcurrentHashMap<>();

    private HubStandIn(Context context, UsbDevice device, UsbInterface usbInterface) {
        this.context = context;
        this.device = device;
        if (usbInterface != null) {
            byInterface.put(usbInterface, this);
        }
    }

    /**
     * Plugs a hub in, with USB permission granted. Hubs of earlier tests are unplugged quietly.
     */
    public static HubStandIn attach(Context context) {
        return attach(context, true);
    }

    public static HubStandIn attach(Context context, boolean permissionGranted) {
        for (HubStandIn old : attached) {
            old.current.add(new byte[0]);
        }
        attached.clear();
        accessories.clear();
        byInterface.clear();
        byConnection.clear();
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "hub", 255, 255, 255);
        usbInterface.setEndpoints(new Parcelable[] { in, out });
        UsbConfiguration configuration = new UsbConfiguration(1, "hub", 0, 50);
        configuration.setInterfaces(new Parcelable[] { usbInterface });
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (++deviceCount), 0x04D8, 0x0204, 0, 0, 0,
                "Powa", "T-Series", "1.0", new UsbConfiguration[] { configuration }, "PW00012345",
                false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        HubStandIn hub = new HubStandIn(context, device, usbInterface);
        attached.add(hub);
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permissionGranted);
        return hub;
    }

    /**
     * Plugs a hub in as the USB host, this side being its accessory ("Powa", "mcu"), with permission
     * granted. The link is a local socket; the host's end of it is what openAccessory gives.
     */
    public static HubStandIn attachAccessory(Context context) throws IOException {
        attached.clear();
        UsbAccessory accessory = new UsbAccessory("Powa", "mcu", "T-Series", "1.0", null, "PW00012345");
        HubStandIn hub = new HubStandIn(context, null, null);
        attached.add(hub);
        Path path = Files.createTempDirectory("hub").resolve("accessory.sock");
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            Set<String> before = openSockets();
            hub.hostEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
            Set<String> opened = openSockets();
            opened.removeAll(before);
            hub.hostFd = Integer.parseInt(opened.iterator().next().split(" ")[0]);
            hub.hubEnd = server.accept();
        }
        accessories.put(accessory, hub);
        ShadowUsbManager usb = shadowOf(usbManager(context));
        usb.setAttachedUsbAccessory(accessory);
        usb.grantPermission(accessory);
        hub.runLink();
        return hub;
    }

    /** "fd target" of each open socket descriptor; the one new after connecting is the host's end. */
    private static Set<String> openSockets() throws IOException {
        Set<String> sockets = new HashSet<>();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            for (Path link : (Iterable<Path>) fds::iterator) {
                try {
                    String target = Files.readSymbolicLink(link).toString();
                    if (target.startsWith("socket:")) {
                        sockets.add(link.getFileName() + " " + target);
                    }
                } catch (IOException e) {
                    // The listing's own descriptor is gone by now.
                }
            }
        }
        return sockets;
    }

    /** The accessory's descriptor: Robolectric's, its file swapped for the socket's host end. */
    static ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        HubStandIn hub = accessories.get(accessory);
        if (hub == null) {
            return null;
        }
        try {
            File file = Files.createTempFile("accessory", null).toFile();
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            ShadowParcelFileDescriptor shadow = Shadow.extract(descriptor);
            Field rafField = ShadowParcelFileDescriptor.class.getDeclaredField("file");
            rafField.setAccessible(true);
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            FileDescriptor fd = new FileDescriptor();
            Field fdInt = FileDescriptor.class.getDeclaredField("fd");
            fdInt.setAccessible(true);
            fdInt.setInt(fd, hub.hostFd);
            Field rafFd = RandomAccessFile.class.getDeclaredField("fd");
            rafFd.setAccessible(true);
            rafFd.set(raf, fd);
            rafField.set(shadow, raf);
            return descriptor;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Accessory mode: packets from the host are answered, packets to the host are written. */
    private void runLink() {
        Thread in = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(512);
            try {
                while (hubEnd.read(buffer) > 0) {
                    buffer.flip();
                    byte[] transfer = new byte[buffer.remaining()];
                    buffer.get(transfer);
                    buffer.clear();
                    fromHost(transfer);
                }
            } catch (IOException e) {
                // The host closed the link.
            }
        });
        Thread out = new Thread(() -> {
            try {
                for (byte[] packet; (packet = current.take()).length > 0; ) {
                    hubEnd.write(ByteBuffer.wrap(packet));
                }
            } catch (IOException | InterruptedException e) {
                // The link is gone.
            }
        });
        in.setDaemon(true);
        out.setDaemon(true);
        in.start();
        out.start();
    }

    /**
     * Unplugs the hub: it leaves the device list, the detach broadcast goes out and the host's
     * pending read ends.
     */
    public void detach() {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        current.add(new byte[0]);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /**
     * The MCU restarts: it leaves the bus and comes back, announced through LocalBroadcastManager
     * as the app's own attach handling does.
     */
    private void reboot() {
        detach();
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    static void claimed(UsbInterface usbInterface, UsbDeviceConnection connection) {
        HubStandIn hub = byInterface.get(usbInterface);
        if (hub != null) {
            hub.current = new LinkedBlockingQueue<>();
            hub.toHost.put(connection, hub.current);
            byConnection.put(connection, hub);
        }
    }

    static HubStandIn on(UsbDeviceConnection connection) {
        return connection == null ? null : byConnection.get(connection);
    }

    /**
     * The next USB transfer to the host on this connection; an empty one ends the host's read. A
     * restart happens when the host comes back for more after reading the restart's answer.
     */
    byte[] nextTransfer(UsbDeviceConnection connection) {
        LinkedBlockingQueue<byte[]> queue = toHost.get(connection);
        synchronized (this) {
            if (rebootPending && queue == current && queue.isEmpty()) {
                rebootPending = false;
                reboot();
            }
        }
        try {
            return queue.take();
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** Leaves the next MCU request with this command unanswered. */
    public void ignoreNext(byte mcuCommand) {
        unanswered.add(mcuCommand);
    }

    public synchronized String printedText() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    /** The last firmware or bootloader image the host sent. */
    public synchronized byte[] updateImage() {
        return image.toByteArray();
    }

    /** The MCU commands (first payload byte of MCU packets) the host sent, in order. */
    public List<Byte> mcuCommands() {
        List<Byte> commands = new ArrayList<>();
        for (byte[] packet : received) {
            if (packet[2] == PowaMsgHeader.DeviceType.MCU.getValue() && packet.length > 5) {
                commands.add(packet[5]);
            }
        }
        return commands;
    }

    public void sendAttached(PowaMsgHeader.DeviceType type) {
        send(PowaMsgHeader.DeviceType.MCU, 0, MCU_ATTACHED, (byte) type.getValue());
    }

    public void sendDetached(PowaMsgHeader.DeviceType type) {
        send(PowaMsgHeader.DeviceType.MCU, 0, MCU_DETACHED, (byte) type.getValue());
    }

    public void sendOutOfPaper() {
        send(PowaMsgHeader.DeviceType.PRINTER, 0, PowaMsgHeader.PRINTER_OUT_OF_PAPER);
    }

    public void sendRotation(boolean rotated) {
        this.rotated = rotated;
        send(PowaMsgHeader.DeviceType.ROTATION_SENSOR, 0, (byte) (rotated ? 1 : 0));
    }

    /** Data arriving at a USB COM port, or from the HID device. */
    public void sendDeviceData(PowaMsgHeader.DeviceType type, byte[] data) {
        send(type, 0, data);
    }

    /**
     * Sends a packet to the host: type DATA (0) or ACKNOWLEDGEMENT (1), sequence 0.
     */
    public void send(PowaMsgHeader.DeviceType type, int messageType, byte... payload) {
        int length = 5 + payload.length;
        byte[] packet = new byte[length];
        packet[0] = (byte) length;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) type.getValue();
        packet[3] = (byte) messageType;
        System.arraycopy(payload, 0, packet, 5, payload.length);
        LinkedBlockingQueue<byte[]> queue = current;
        if (splitTransfers && length > 3) {
            queue.add(Arrays.copyOf(packet, 3));
            queue.add(Arrays.copyOfRange(packet, 3, length));
        } else {
            queue.add(packet);
        }
    }

    /** One bulk OUT transfer from the host: whole packets, answered as the hub does. */
    void fromHost(byte[] transfer) {
        int at = 0;
        while (at + 5 <= transfer.length) {
            int length = (transfer[at] & 0xff) | (transfer[at + 1] & 0xff) << 8;
            if (length < 5 || at + length > transfer.length) {
                return;
            }
            byte[] packet = Arrays.copyOfRange(transfer, at, at + length);
            received.add(packet);
            handle(PowaMsgHeader.DeviceType.getValueOf(packet[2]), Arrays.copyOfRange(packet, 5, length));
            at += length;
        }
    }

    private void handle(PowaMsgHeader.DeviceType type, byte[] payload) {
        if (type == null || payload.length == 0) {
            return;
        }
        byte command = payload[0];
        switch (type) {
            case MCU:
                if (!unanswered.remove(command)) {
                    mcu(command, payload);
                }
                break;
            case PRINTER:
                if (!paperOut) {
                    synchronized (this) {
                        printed.write(payload, 0, payload.length);
                    }
                }
                send(type, 1, paperOut ? PowaMsgHeader.PRINTER_OUT_OF_PAPER : PowaMsgHeader.PRINTER_ACK_OK);
                break;
            case CASH_DRAWER:
                if (command == PowaMsgHeader.DRAWER_OPEN) {
                    drawerOpen = true;
                } else if (command == PowaMsgHeader.DRAWER_STATUS) {
                    send(type, 0, (byte) (drawerOpen ? 1 : 0));
                }
                break;
            case ROTATION_SENSOR:
                send(type, 0, (byte) (rotated ? 1 : 0));
                break;
            case HID:
                break;
            default:
                usbWritten.computeIfAbsent(type.getValue(), k -> new ByteArrayOutputStream()).write(payload, 0, payload.length);
                send(type, 1, (byte) 0);
        }
    }

    private void mcu(byte command, byte[] payload) {
        PowaMsgHeader.DeviceType mcu = PowaMsgHeader.DeviceType.MCU;
        switch (command) {
            case PowaMsgHeader.MCU_FIRMWARE_VERSION:
                send(mcu, 0, firmwareVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case PowaMsgHeader.MCU_HARDWARE_VERSION:
                send(mcu, 0, hardwareVersion.getBytes(StandardCharsets.US_ASCII));
                break;
            case PowaMsgHeader.MCU_SERIAL_NUMBER:
                send(mcu, 0, serialNumber.getBytes(StandardCharsets.US_ASCII));
                break;
            case PowaMsgHeader.MCU_SYSTEM_CONFIGURATION:
                send(mcu, 0, systemConfiguration.getBytes(StandardCharsets.US_ASCII));
                break;
            case MCU_END:
                // Answered so that the host's pending read returns and its reader can stop.
                send(mcu, 1, command);
                break;
            case PowaMsgHeader.MCU_RESET:
                // Pending before the answer goes out, and both at once for the host's next read.
                synchronized (this) {
                    rebootPending = true;
                    send(mcu, 1, command);
                }
                break;
            case PowaMsgHeader.MCU_UPDATE_START:
                synchronized (this) {
                    image.reset();
                }
                send(mcu, 0, refuseUpdate ? UPDATE_REFUSED : UPDATE_GO_ON);
                refuseUpdate = false;
                break;
            case PowaMsgHeader.MCU_BOOT_CODE_START:
                int size = payload.length < 5 ? 0 : (payload[1] & 0xff) | (payload[2] & 0xff) << 8 | (payload[3] & 0xff) << 16 | (payload[4] & 0xff) << 24;
                synchronized (this) {
                    image.reset();
                }
                send(mcu, 0, size > 0 && size <= BOOT_CODE_SIZE ? BOOT_CODE_GO_ON : BOOT_CODE_REJECTED);
                break;
            case PowaMsgHeader.MCU_UPDATE_DATA:
                synchronized (this) {
                    image.write(payload, 5, payload.length - 5);
                }
                send(mcu, 1, (byte) 0);
                break;
            case PowaMsgHeader.MCU_UPDATE_END:
                send(mcu, 1, (byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the main looper until the condition holds; false when 5 s pass first.
     */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
