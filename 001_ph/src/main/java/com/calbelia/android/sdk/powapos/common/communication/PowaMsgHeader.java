package com.calbelia.android.sdk.powapos.common.communication;

/**
 * The 5-byte header of a hub packet: bytes 0-1 total length (header included, little-endian),
 * 2 device type, 3 message type, 4 sequence. The payload starts at byte 5.
 */
public class PowaMsgHeader {

    public static final int SIZE = 5;

    // First payload byte of MCU requests. The MCU's own events start with 0x08 (attached) or 0x09
    // (detached); replies to MCU requests never do.
    public static final byte MCU_FIRMWARE_VERSION = 0x01;
    public static final byte MCU_HARDWARE_VERSION = 0x02;
    public static final byte MCU_SERIAL_NUMBER = 0x03;
    public static final byte MCU_RESET_SEQUENCE = 0x04;
    public static final byte MCU_RESET_STATUS = 0x05;
    public static final byte MCU_RESET = 0x06;
    public static final byte MCU_SYSTEM_CONFIGURATION = 0x0A;
    public static final byte MCU_UPDATE_START = 0x0B;
    public static final byte MCU_UPDATE_DATA = 0x0C;
    public static final byte MCU_UPDATE_END = 0x0D;
    public static final byte MCU_BOOT_CODE_START = 0x0E;

    // Cash drawer requests; the status reply carries a PowaPOSEnums.CashDrawerStatus value.
    public static final byte DRAWER_OPEN = 0x01;
    public static final byte DRAWER_STATUS = 0x02;
    // Rotation sensor request; the reply (or a change event) carries a RotationSensorStatus value.
    public static final byte ROTATION_STATUS = 0x01;
    // Printer: acknowledgement payload[0] (0 accepted), and printer events (DATA from the hub).
    public static final byte PRINTER_ACK_OK = 0x00;
    public static final byte PRINTER_OUT_OF_PAPER = 0x01;

    public enum DeviceType {
        MCU(0x00),
        PRINTER(0x01),
        CASH_DRAWER(0x02),
        ROTATION_SENSOR(0x03),
        HID(0x04),
        USB_COM_1(0x11),
        USB_COM_2(0x12),
        USB_COM_3(0x13),
        USB_COM_4(0x14);

        private final int value;

        DeviceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a value that names no device.
         */
        public static DeviceType getValueOf(int value) {
            for (DeviceType type : values()) {
                if (type.value == (value & 0xff)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum MessageType {
        DATA(0x00),
        ACKNOWLEDGEMENT(0x01);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageType getValueOf(int value) {
            for (MessageType type : values()) {
                if (type.value == (value & 0xff)) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final int[] sequences = new int[256];

    private int length;
    private DeviceType deviceType;
    private MessageType messageType;
    private int sequence;

    public PowaMsgHeader() {
        deviceType = DeviceType.MCU;
        messageType = MessageType.DATA;
    }

    /**
     * Reads the header of a received packet; a packet shorter than the header gives length 0.
     */
    public PowaMsgHeader(byte[] packet) {
        if (packet.length >= SIZE) {
            length = (packet[0] & 0xff) | (packet[1] & 0xff) << 8;
            deviceType = DeviceType.getValueOf(packet[2]);
            messageType = MessageType.getValueOf(packet[3]);
            sequence = packet[4] & 0xff;
        }
    }

    public int getLength() {
        return length;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    /**
     * Builds a packet around the payload; with sequenced the next sequence number of this device
     * type is used, else 0.
     */
    byte[] toPacket(byte[] payload, boolean sequenced) {
        length = SIZE + payload.length;
        sequence = sequenced ? nextSequence(deviceType) : 0;
        byte[] packet = new byte[length];
        packet[0] = (byte) length;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) deviceType.getValue();
        packet[3] = (byte) messageType.getValue();
        packet[4] = (byte) sequence;
        System.arraycopy(payload, 0, packet, SIZE, payload.length);
        return packet;
    }

    private static synchronized int nextSequence(DeviceType type) {
        int next = sequences[type.getValue()];
        sequences[type.getValue()] = (next + 1) & 0xff;
        return next;
    }

    /**
     * Starts every device's sequence again from 0, as the MCU does on a reset sequence request.
     */
    public static synchronized void resetAllSequences() {
        java.util.Arrays.fill(sequences, 0);
    }
}
