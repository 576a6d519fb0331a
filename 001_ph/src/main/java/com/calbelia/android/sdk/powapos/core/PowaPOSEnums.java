/*
 * Enums shared by the SDK's API. The result enums only label outcomes passed to PowaPOSCallback.
 * The others carry the number the hub or the printer command stream uses, read through getValue.
 * The valueOf(int) lookups overload each enum's built-in valueOf(String); they turn a received
 * number back into a constant and return null when none matches.
 */
package com.calbelia.android.sdk.powapos.core;

public class PowaPOSEnums {

    /**
     * Passed to both onMCUInitialized and onScannerInitialized.
     */
    public enum InitializedResult {
        SUCCESSFUL,
        ERROR
    }

    public enum PrintJobResult {
        SUCCESSFUL,
        ERROR
    }

    public enum DeviceInfoType {
        MCU
    }

    /**
     * The drawer status byte the hub reports.
     */
    public enum CashDrawerStatus {
        CLOSED(0x00),
        OPEN(0x01);

        private final int value;

        CashDrawerStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Compares the int as given, so 0x00 gives CLOSED, 0x01 gives OPEN and any other status
         * byte, say 0x02, gives null.
         */
        public static CashDrawerStatus valueOf(int value) {
            for (CashDrawerStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    public enum RotationSensorStatus {
        NOT_ROTATED(0x00),
        ROTATED(0x01);

        private final int value;

        RotationSensorStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Same exact match as CashDrawerStatus.valueOf, so callers must handle null for any value
         * other than 0 and 1.
         */
        public static RotationSensorStatus valueOf(int value) {
            for (RotationSensorStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * The hub's USB COM ports; the values are their device types in the packet header.
     */
    public enum PowaUSBCOMPort {
        /**
         * These numbers equal PowaMsgHeader.DeviceType USB_COM_1 to USB_COM_4, so a header's
         * device type maps straight onto a port.
         */
        USB_COM_1(0x11),
        USB_COM_2(0x12),
        USB_COM_3(0x13),
        USB_COM_4(0x14);

        private final int value;

        PowaUSBCOMPort(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null when the value is no USB COM port.
         */
        public static PowaUSBCOMPort valueOf(int value) {
            for (PowaUSBCOMPort port : values()) {
                // Masking lets a signed byte match: (byte) 0x11 is 17 either way, while -1 becomes
                // 0xFF and finds no port.
                if (port.value == (value & 0xff)) {
                    return port;
                }
            }
            return null;
        }
    }

    public enum PowaScannerBeep {
        SHORT_1_BEEP_HIGH(0x01),
        SHORT_2_BEEP_HIGH(0x02);

        private final int value;

        PowaScannerBeep(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Outcome passed to onMCUFirmwareHistoryResult alongside the history list.
     */
    public enum PowaFirmwareHistoryResult {
        SUCCESSFUL,
        CONNECTION_ERROR
    }

    public enum PowaFirmwareAvailableResult {
        AVAILABLE,
        NOT_AVAILABLE,
        CONNECTION_ERROR
    }

    /**
     * Outcome passed to onMCUFirmwareDownloaded together with the firmware info and bytes.
     */
    public enum PowaFirmwareDownloadResult {
        SUCCESSFUL,
        FAILURE,
        CONNECTION_ERROR
    }

    public enum BootloaderUpdateError {
        INVALID_IMAGE
    }

    /**
     * ESC t code pages, with the charset text is encoded in.
     */
    public enum PowaCodePage {
        /**
         * Each constant pairs the ESC t argument with the Java charset name, so the two must stay
         * in step: PC850 selects table 2 and IBM850.
         */
        PC437(0, "IBM437"),
        PC850(2, "IBM850"),
        PC860(3, "IBM860"),
        PC863(4, "IBM863"),
        PC865(5, "IBM865"),
        WPC1252(16, "windows-1252"),
        PC866(17, "IBM866"),
        PC852(18, "IBM852"),
        PC858(19, "IBM00858");

        private final int value;
        private final String charset;

        PowaCodePage(int value, String charset) {
            this.value = value;
            this.charset = charset;
        }

        public int getValue() {
            return value;
        }

        public String getCharset() {
            return charset;
        }
    }

    /**
     * ESC ! print mode bits.
     */
    public enum PowaPrintFormat {
        /**
         * Each constant is one bit of the mode byte, so they can be combined: BOLD | UNDERLINE
         * gives 0x08 | 0x80 = 0x88.
         */
        NORMAL(0x00),
        BOLD(0x08),
        DOUBLE_HEIGHT(0x10),
        DOUBLE_WIDTH(0x20),
        UNDERLINE(0x80);

        private final int value;

        PowaPrintFormat(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * ESC M fonts.
     */
    public enum PowaPrintFont {
        FONT_A(0),
        FONT_B(1);

        private final int value;

        PowaPrintFont(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * GS k barcode systems (function B numbering).
     */
    public enum PowaPrintBarCodeType {
        /**
         * 65 to 73 are ASCII 'A' to 'I'.
         */
        UPC_A(65),
        UPC_E(66),
        EAN13(67),
        EAN8(68),
        CODE39(69),
        ITF(70),
        CODABAR(71),
        CODE93(72),
        CODE128(73);

        private final int value;

        PowaPrintBarCodeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * QR module size in dots.
     */
    public enum PowaQRCodeMagnification {
        /**
         * The value is the module size itself, 1 to 8 dots.
         */
        X1(1),
        X2(2),
        X3(3),
        X4(4),
        X5(5),
        X6(6),
        X7(7),
        X8(8);

        private final int value;

        PowaQRCodeMagnification(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum PowaQRCodeErrorCorrection {
        /**
         * 48 to 51 are ASCII '0' to '3', from the lowest to the highest correction level.
         */
        L(48),
        M(49),
        Q(50),
        H(51);

        private final int value;

        PowaQRCodeErrorCorrection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * QR models (GS ( k function 165).
     */
    public enum PowaQRCodeMode {
        /**
         * 49 and 50 are ASCII '1' and '2'.
         */
        MODEL_1(49),
        MODEL_2(50);

        private final int value;

        PowaQRCodeMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
