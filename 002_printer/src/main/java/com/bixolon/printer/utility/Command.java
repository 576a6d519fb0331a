package com.bixolon.printer.utility;

/**
 * Printer command bytes. Names that say which ESC/POS command they are carry that command's bytes.
 * The vendor commands use GS ( B pL pH fn [data]; a query answers with 0x37, fn, value, 0x00
 * (the power saving query with 0x5F, flag, time, 0x00).
 */
public final class Command {
	private Command() {
	}

	// ESC @
	public static final byte[] INITIALIZATION = { 0x1B, 0x40 };
	public static final byte[] LINE_FEED = { 0x0A };
	// FF: prints the page in page mode and returns to standard mode
	public static final byte[] FORM_FEED = { 0x0C };

	// ESC a n
	public static final byte[] ALIGNMENT_LEFT = { 0x1B, 0x61, 0x00 };
	public static final byte[] ALIGNMENT_CENTER = { 0x1B, 0x61, 0x01 };
	public static final byte[] ALIGNMENT_RIGHT = { 0x1B, 0x61, 0x02 };

	// ESC M n
	public static final byte[] DEVICE_FONT_A = { 0x1B, 0x4D, 0x00 };
	public static final byte[] DEVICE_FONT_B = { 0x1B, 0x4D, 0x01 };
	public static final byte[] DEVICE_FONT_C = { 0x1B, 0x4D, 0x02 };

	// ESC - n
	public static final byte[] UNDERLINE_OFF = { 0x1B, 0x2D, 0x00 };
	public static final byte[] UNDERLINE_1DOT_THICK = { 0x1B, 0x2D, 0x01 };
	public static final byte[] UNDERLINE_2DOT_THICK = { 0x1B, 0x2D, 0x02 };

	// ESC E n
	public static final byte[] EMPHASIZED_OFF = { 0x1B, 0x45, 0x00 };
	public static final byte[] EMPHASIZED_ON = { 0x1B, 0x45, 0x01 };

	// GS B n
	public static final byte[] REVERSE_OFF = { 0x1D, 0x42, 0x00 };
	public static final byte[] REVERSE_ON = { 0x1D, 0x42, 0x01 };

	// GS ! n, n follows
	public static final byte[] CHARACTER_SIZE = { 0x1D, 0x21 };
	// ESC ! n, n follows
	public static final byte[] PRINT_MODE = { 0x1B, 0x21 };
	// ESC t n, n follows
	public static final byte[] CHARACTER_CODE_PAGE = { 0x1B, 0x74 };
	// ESC = 1: the printer takes data again
	public static final byte[] ENABLE_PRINTER = { 0x1B, 0x3D, 0x01 };

	// GS V 66 n (feed n, then partial cut), n follows; GS V 1
	public static final byte[] PARTIAL_CUT = { 0x1D, 0x56, 0x42 };
	public static final byte[] PARTIAL_CUT_NO_FEED = { 0x1D, 0x56, 0x01 };

	// GS ( A: self-test print
	public static final byte[] SELF_TEST = { 0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02 };

	// ESC r n
	public static final byte[] PRINT_COLOR_BLACK = { 0x1B, 0x72, 0x00 };
	public static final byte[] PRINT_COLOR_RED = { 0x1B, 0x72, 0x01 };

	// ESC p m t1 t2
	public static final byte[] DRAWER_CONNECTOR_PIN2 = { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA };
	public static final byte[] DRAWER_CONNECTOR_PIN5 = { 0x1B, 0x70, 0x01, 0x19, (byte) 0xFA };

	// ESC L, ESC S
	public static final byte[] PAGE_MODE = { 0x1B, 0x4C };
	public static final byte[] STANDARD_MODE = { 0x1B, 0x53 };
	// ESC W, xL xH yL yH dxL dxH dyL dyH follow
	public static final byte[] PRINT_AREA = { 0x1B, 0x57 };
	// ESC T n
	public static final byte[] PRINT_DIRECION_LEFT_TO_RIGHT = { 0x1B, 0x54, 0x00 };
	public static final byte[] PRINT_DIRECION_BOTTOM_TO_TOP = { 0x1B, 0x54, 0x01 };
	public static final byte[] PRINT_DIRECION_RIGHT_TO_LEFT = { 0x1B, 0x54, 0x02 };
	public static final byte[] PRINT_DIRECION_TOP_TO_BOTTOM = { 0x1B, 0x54, 0x03 };
	// ESC $ and GS $, nL nH follow
	public static final byte[] ABSOLUTE_POSITION = { 0x1B, 0x24 };
	public static final byte[] ABSOLUTE_VERTICAL_POSITION = { 0x1D, 0x24 };

	// GS v 0 m, xL xH yL yH follow
	public static final byte[] RASTER_BIT_IMAGE_NORMAL = { 0x1D, 0x76, 0x30, 0x00 };

	// GS ( L: NV graphics. Define (fn 67, raster): m fn a, then kc1 kc2 b xL xH yL yH c d1..dk
	public static final byte[] NV_IMAGE_DEFINITION = { 0x1D, 0x28, 0x4C };
	public static final byte[] NV_IMAGE_DEFINITION_FUNCTION = { 0x30, 0x43, 0x30 };
	// print (fn 69): kc1 kc2, then the footer x y
	public static final byte[] NV_IMAGE_PRINT = { 0x1D, 0x28, 0x4C, 0x06, 0x00, 0x30, 0x45 };
	public static final byte[] NV_IMAGE_PRINT_FOOTER = { 0x01, 0x01 };
	// delete (fn 66): kc1 kc2 follow
	public static final byte[] NV_IMAGE_REMOVAL = { 0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x42 };
	// delete all (fn 65) "CLR"
	public static final byte[] NV_IMAGE_ALL_REMOVAL = { 0x1D, 0x28, 0x4C, 0x05, 0x00, 0x30, 0x41, 0x43, 0x4C, 0x52 };
	// key code list (fn 64) "KC": answered with 0x37 0x72 0x40 kc1 kc2 ... 0x00
	public static final byte[] NV_IMAGE_KEY_CODE_LIST = { 0x1D, 0x28, 0x4C, 0x04, 0x00, 0x30, 0x40, 0x4B, 0x43 };

	// GS I n: ids 1..3 answer one byte, the others 0x5F text 0x00
	public static final byte[] PRINTER_ID_MODEL_ID = { 0x1D, 0x49, 0x01 };
	public static final byte[] PRINTER_ID_TYPE_ID = { 0x1D, 0x49, 0x02 };
	public static final byte[] PRINTER_ID_FEATURE_ID = { 0x1D, 0x49, 0x03 };
	public static final byte[] PRINTER_ID_FIRMWARE_VERSION = { 0x1D, 0x49, 0x41 };
	public static final byte[] PRINTER_ID_MANUFACTURER = { 0x1D, 0x49, 0x42 };
	public static final byte[] PRINTER_ID_PRINTER_MODEL = { 0x1D, 0x49, 0x43 };
	public static final byte[] PRINTER_ID_CODE_PAGE = { 0x1D, 0x49, 0x45 };

	// GS a n
	public static final byte[] ENABLE_ASB = { 0x1D, 0x61, 0x0F };
	public static final byte[] DISABLE_ASB = { 0x1D, 0x61, 0x00 };

	// DLE EOT n: real-time status, one byte each (2 off-line, 4 paper roll sensor)
	public static final byte[] REAL_TIME_OFF_LINE_STATUS = { 0x10, 0x04, 0x02 };
	public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = { 0x10, 0x04, 0x04 };
	// vendor: one byte, 0x04 head over-heated, 0x20 battery low voltage, 0x40 adapter (SMPS) power
	public static final byte[] REAL_TIME_TPH_POWER_STATUS = { 0x10, 0x04, 0x06 };
	// vendor: two bytes, the bytes waiting in the receive buffer, low byte first
	public static final byte[] REAL_TIME_RECEIVE_BUFFER_DATA_SIZE = { 0x10, 0x04, 0x08 };

	// GS ( E: memory switches. fn 1 enters the setting mode (answered 0x37 0x20 0x00), fn 2 ends it,
	// fn 3 sets switch a to b1..b8 ('0', '1', or '2' to keep), fn 4 sends switch a back
	// (0x37 0x21 b1..b8 0x00)
	public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION1 = { 0x1D, 0x28, 0x45, 0x03, 0x00, 0x01, 0x49, 0x4E };
	public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION2 = { 0x1D, 0x28, 0x45, 0x04, 0x00, 0x02, 0x4F, 0x55, 0x54 };
	public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION3 = { 0x1D, 0x28, 0x45, 0x0A, 0x00, 0x03 };
	public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION4 = { 0x1D, 0x28, 0x45, 0x02, 0x00, 0x04 };
	// a, b1..b8: switch 2 holds the single-byte code page, switch 3 b1 the double-byte font, switch 4
	// the double-byte code page
	public static final byte[] CODE_PAGE_437_USA = { 0x02, '0', '0', '0', '0', '0', '0', '0', '0' };
	public static final byte[] SINGLE_BYTE_FONT = { 0x03, '0', '2', '2', '2', '2', '2', '2', '2' };
	public static final byte[] DOUBLE_BYTE_FONT = { 0x03, '1', '2', '2', '2', '2', '2', '2', '2' };
	public static final byte[] KS5601 = { 0x04, '0', '1', '1', '1', '1', '1', '0', '0' };

	// The same for SRP-275, whose fn 3 carries switch 2 and then switch 8 without a second a
	public static final byte[] BS_MEMORY_SWITCH_SETTING_FUNCTION1 = MEMORY_SWITCH_SETTING_FUNCTION1;
	public static final byte[] BS_MEMORY_SWITCH_SETTING_FUNCTION2 = MEMORY_SWITCH_SETTING_FUNCTION2;
	public static final byte[] BS_MEMORY_SWITCH_SETTING_FUNCTION3 = { 0x1D, 0x28, 0x45, 0x12, 0x00, 0x03, 0x02 };
	public static final byte[] BS_MEMORY_SWITCH_SETTING_FUNCTION4_2 = { 0x1D, 0x28, 0x45, 0x02, 0x00, 0x04, 0x02 };
	public static final byte[] BS_MEMORY_SWITCH_SETTING_FUNCTION4_8 = { 0x1D, 0x28, 0x45, 0x02, 0x00, 0x04, 0x08 };

	// vendor GS ( B
	public static final byte[] BATTERY_STATUS = { 0x1D, 0x28, 0x42, 0x01, 0x00, 0x45 };
	public static final byte[] MSR_SETTING_VALUE = { 0x1D, 0x28, 0x42, 0x01, 0x00, (byte) 0x80 };
	public static final byte[] GET_POWER_SAVING_TIME_STATUS = { 0x1D, 0x28, 0x42, 0x01, 0x00, 0x50 };
	// the time (1..255) follows; 0 turns power saving off
	public static final byte[] ENABLE_POWER_SAVING_TIME = { 0x1D, 0x28, 0x42, 0x02, 0x00, 0x51 };
	public static final byte[] DISABLE_POWER_SAVING_TIME = { 0x1D, 0x28, 0x42, 0x02, 0x00, 0x51, 0x00 };
	// card reader mode: 0x47 reads tracks 1-3 and sends them on each swipe, 0x48 not used
	public static final byte[] MSR_SET_123TRACK_READER_MODE = { 0x1D, 0x28, 0x42, 0x02, 0x00, 0x4D, 0x47 };
	public static final byte[] MSR_CANCEL_READER_MODE = { 0x1D, 0x28, 0x42, 0x02, 0x00, 0x4D, 0x48 };
	// paper: 0x01 label (gap sensing), 0x00 receipt (continuous)
	public static final byte[] LABEL_MODE = { 0x1D, 0x28, 0x42, 0x02, 0x00, 0x4C, 0x01 };
	public static final byte[] RECEIPT_MODE = { 0x1D, 0x28, 0x42, 0x02, 0x00, 0x4C, 0x00 };
	public static final byte[] AUTOMATIC_CALIBRATION = { 0x1D, 0x28, 0x42, 0x01, 0x00, 0x43 };
}
