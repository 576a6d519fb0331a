package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;

import com.bixolon.printer.property.SecurityManager;
import com.bixolon.printer.utility.Command;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Text, bar codes, images, NV images, page mode, label mode. */
public class PrintTest extends PrinterTestCase {
	@Test
	public void text() throws Exception {
		connect("SRP-350");
		printer.printText("Total 9.99\n", ALIGNMENT_CENTER, TEXT_ATTRIBUTE_FONT_B | TEXT_ATTRIBUTE_EMPHASIZED,
				TEXT_SIZE_HORIZONTAL2 | TEXT_SIZE_VERTICAL2, true);
		// Because the last argument is true, a MESSAGE_PRINT_COMPLETE comes back once printing is
		// done.
		messages.await(MESSAGE_PRINT_COMPLETE, 0);
		// Size 0x11 is double width and double height together. After the text come a 0 and then
		// the manufacturer ID query.
		assertReceived(SecurityManager.getSecurityCode(), Command.ALIGNMENT_CENTER, Command.DEVICE_FONT_B,
				Command.UNDERLINE_OFF, Command.EMPHASIZED_ON, Command.REVERSE_OFF, Command.CHARACTER_SIZE, 0x11,
				"Total 9.99\n", 0, Command.PRINTER_ID_MANUFACTURER);

		printer.printDotMatrixText("dot", ALIGNMENT_RIGHT, TEXT_ATTRIBUTE_UNDERLINE1, TEXT_SIZE_HORIZONTAL2, false);
		// Dot-matrix text carries its size in PRINT_MODE (0x20 for double width) instead of
		// CHARACTER_SIZE, and has no security code before it.
		assertReceived(Command.ALIGNMENT_RIGHT, Command.PRINT_MODE, 0x20, Command.UNDERLINE_1DOT_THICK, "dot");

		printer.lineFeed(2, false);
		printer.cutPaper(3, false);
		printer.cutPaper(false);
		printer.formFeed(false);
		printer.initialize();
		printer.printSelfTest(false);
		printer.setPrintColor(COLOR_RED);
		printer.kickOutDrawer(DRAWER_CONNECTOR_PIN5);
		// lineFeed(2) gives two 0x0A. cutPaper with a count sends PARTIAL_CUT and the count;
		// cutPaper without one sends PARTIAL_CUT_NO_FEED.
		assertReceived(0x0A, 0x0A, Command.PARTIAL_CUT, 3, Command.PARTIAL_CUT_NO_FEED, Command.FORM_FEED,
				Command.INITIALIZATION, Command.SELF_TEST, Command.PRINT_COLOR_RED, Command.DRAWER_CONNECTOR_PIN5);
	}

	@Test
	public void barCodes() throws Exception {
		connect("SRP-350");
		printer.print1dBarcode("12345", BAR_CODE_CODE128, ALIGNMENT_CENTER, 3, 80, HRI_CHARACTERS_BELOW_BAR_CODE, false);
		// The bar code is set up as module width 3, height 80 and HRI 2 (below). CODE128 data gets
		// a "{B" prefix, so the length byte is 2 + 5 = 7.
		assertReceived(SecurityManager.getSecurityCode(), Command.ALIGNMENT_CENTER, 0x1D, 'w', 3, 0x1D, 'h', 80,
				0x1D, 'H', 2, 0x1D, 'k', BAR_CODE_CODE128, 7, "{B12345");

		printer.printQrCode("https://example.com", ALIGNMENT_LEFT, QR_CODE_MODEL2, 6, false);
		// The QR code setup is model, then size 6.
		assertReceived(0x1D, '(', 'k', 4, 0, 0x31, 0x41, QR_CODE_MODEL2, 0, 0x1D, '(', 'k', 3, 0, 0x31, 0x43, 6);
		// The store length is 22, which is 3 function bytes plus 19 for the URL, sent low byte
		// first with a high byte of 0; the print command follows.
		assertReceived(0x1D, '(', 'k', 22, 0, 0x31, 0x50, 0x30, "https://example.com", 0x1D, '(', 'k', 3, 0, 0x31, 0x51, 0x30);

		printer.printPdf417("pdf", ALIGNMENT_RIGHT, 2, 3, false);
		assertReceived(Command.ALIGNMENT_RIGHT, 0x1D, '(', 'k', 3, 0, 0x30, 0x43, 2);
		// The same length rule applies here: 3 + 3 for "pdf" = 6, and below, 3 + 4 for "maxi" = 7
		// and 3 + 2 for "dm" = 5.
		assertReceived(0x1D, '(', 'k', 6, 0, 0x30, 0x50, 0x30, "pdf");
		printer.printMaxiCode("maxi", ALIGNMENT_LEFT, MAXI_CODE_MODE4, false);
		assertReceived(0x1D, '(', 'k', 3, 0, 0x32, 0x41, MAXI_CODE_MODE4, 0x1D, '(', 'k', 7, 0, 0x32, 0x50, 0x30, "maxi");
		printer.printDataMatrix("dm", ALIGNMENT_LEFT, 4, false);
		assertReceived(0x1D, '(', 'k', 3, 0, 0x36, 0x43, 4, 0x1D, '(', 'k', 5, 0, 0x36, 0x50, 0x30, "dm");
	}

	/** 16 x 8 dots, the left half black */
	private static Bitmap halfBlack() {
		// Sixteen dots wide is two bytes per raster row: the left byte is all black (0xFF) and the
		// right byte is all white (0x00).
		Bitmap bitmap = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 16; x++) {
				// Black and white are kept far apart, so the threshold of 128 passed by the tests
				// splits them the same way every time.
				bitmap.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
			}
		}
		return bitmap;
	}

	@Test
	public void images() throws Exception {
		connect("SRP-350");
		// There are 8 rows of 0xFF 0x00, one pair per row of halfBlack.
		byte[] rows = bytes(0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0);

		printer.printBitmap(halfBlack(), ALIGNMENT_CENTER, BITMAP_WIDTH_NONE, 128, false);
		messages.await(MESSAGE_COMPLETE_PROCESS_BITMAP, 0);
		// The raster header gives 2,0 bytes per row and 8,0 rows.
		assertReceived(Command.ALIGNMENT_CENTER, Command.RASTER_BIT_IMAGE_NORMAL, 2, 0, 8, 0, rows);

		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			halfBlack().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A PNG file of the same bitmap decodes to the same raster bytes, with only the alignment
		// changed.
		printer.printBitmap(png.getAbsolutePath(), ALIGNMENT_RIGHT, BITMAP_WIDTH_NONE, 128, false);
		assertReceived(Command.ALIGNMENT_RIGHT, Command.RASTER_BIT_IMAGE_NORMAL, 2, 0, 8, 0, rows);

		// half the width: 8 x 4 dots, the left half black
		printer.getMonoPixels(halfBlack(), 8, 128);
		// Asking for width 8 scales the 16x8 bitmap to 8x4; arg1 holds the width and arg2 the
		// height.
		Message mono = messages.await(MESSAGE_COMPLETE_PROCESS_BITMAP, 8);
		assertEquals(4, mono.arg2);
		standIn.clearReceived();
		printer.printBitmap(mono.getData().getByteArray(KEY_STRING_MONO_PIXELS), ALIGNMENT_LEFT, mono.arg1, mono.arg2, false);
		// There is one byte per row over 4 rows; each row is 0xF0, four black dots and then four
		// white.
		assertReceived(Command.ALIGNMENT_LEFT, Command.RASTER_BIT_IMAGE_NORMAL, 1, 0, 4, 0, 0xF0, 0xF0, 0xF0, 0xF0);

		// 24-dot bands: ESC 3 24, ESC * 33 16 0, three bytes per column, LF, ESC 2
		printer.printDotMatrixBitmap(halfBlack(), ALIGNMENT_LEFT, BITMAP_WIDTH_NONE, 128, false);
		// The first column of the 24-dot band is 0xFF 0 0: eight black dots on top, with the rest
		// of the band empty since the bitmap is only 8 high.
		assertReceived(Command.ALIGNMENT_LEFT, 0x1B, '3', 24, 0x1B, '*', 33, 16, 0, 0xFF, 0, 0, 0xFF, 0, 0);
	}

	@Test
	public void nvImages() throws Exception {
		connect("SRP-350");
		printer.defineNvImage(halfBlack(), BITMAP_WIDTH_NONE, 128, 7);
		// GS ( L pL pH: 11 + 16 data bytes
		assertReceived(Command.NV_IMAGE_DEFINITION, 27, 0, Command.NV_IMAGE_DEFINITION_FUNCTION, "07", 1, 16, 0, 8, 0, '1', 0xFF, 0);
		messages.await(MESSAGE_WRITE, PROCESS_DEFINE_NV_IMAGE);
		printer.defineNvImage(halfBlack(), BITMAP_WIDTH_NONE, 128, 42);
		messages.await(MESSAGE_WRITE, PROCESS_DEFINE_NV_IMAGE);

		printer.getDefinedNvImageKeyCodes();
		Message keys = messages.await(MESSAGE_READ, PROCESS_GET_NV_IMAGE_KEY_CODES);
		// Both defined keys are listed, in the order they were defined.
		assertArrayEquals(new int[] { 7, 42 }, keys.getData().getIntArray(NV_IMAGE_KEY_CODES));

		printer.printNvImage(7, false);
		assertReceived(Command.NV_IMAGE_PRINT, "07", Command.NV_IMAGE_PRINT_FOOTER);

		printer.removeNvImage(7);
		messages.await(MESSAGE_WRITE, PROCESS_REMOVE_NV_IMAGE);
		printer.getDefinedNvImageKeyCodes();
		keys = messages.await(MESSAGE_READ, PROCESS_GET_NV_IMAGE_KEY_CODES);
		assertArrayEquals(new int[] { 42 }, keys.getData().getIntArray(NV_IMAGE_KEY_CODES));

		printer.removeAllNvImage();
		messages.await(MESSAGE_WRITE, PROCESS_REMOVE_NV_IMAGE);
		printer.getDefinedNvImageKeyCodes();
		// After everything is removed, the key code array is absent (null), not empty.
		assertNull(messages.await(MESSAGE_READ, PROCESS_GET_NV_IMAGE_KEY_CODES).getData().getIntArray(NV_IMAGE_KEY_CODES));
	}

	@Test
	public void pageMode() throws Exception {
		connect("SRP-350");
		printer.setPrintArea(0, 0, 512, 300);
		printer.setAbsoluteVerticalPrintPosition(10);
		printer.setPageMode();
		printer.setPrintArea(0, 0, 512, 300);
		printer.setPrintDirection(DIRECTION_90_DEGREE_ROTATION);
		printer.setAbsolutePrintPosition(300);
		printer.setAbsoluteVerticalPrintPosition(10);
		printer.printText("page", ALIGNMENT_LEFT, 0, 0, false);
		// The form feed ends page mode, so the next text is a standard job again and gets the
		// security code.
		printer.formFeed(false);
		printer.printText("standard", ALIGNMENT_LEFT, 0, 0, false);
		// outside page mode, area and vertical position are not sent; in page mode text has no security code
		assertReceived(Command.PAGE_MODE, Command.PRINT_AREA, 0, 0, 0, 0, 0, 2, 0x2C, 1,
				Command.PRINT_DIRECION_BOTTOM_TO_TOP, Command.ABSOLUTE_POSITION, 0x2C, 1,
				Command.ABSOLUTE_VERTICAL_POSITION, 10, 0, Command.ALIGNMENT_LEFT);
		// "page" is followed by 0 and then the form feed, and only then does the next job's
		// security code and alignment come.
		assertReceived("page", 0, Command.FORM_FEED, SecurityManager.getSecurityCode(), Command.ALIGNMENT_LEFT);
		// PAGE_MODE is the first received byte, which shows that the area and vertical position
		// set before page mode sent nothing.
		assertEquals(0, StandInPrinter.indexOf(standIn.received(), Command.PAGE_MODE, 0));
	}

	@Test
	public void labelMode() throws Exception {
		connect("SPP-R200");
		printer.setLabelMode();
		printer.executeAutomaticCalibration();
		assertReceived(Command.LABEL_MODE, Command.AUTOMATIC_CALIBRATION);
		assertTrue(standIn.isLabelMode());
		printer.setReceiptMode();
		assertReceived(Command.RECEIPT_MODE);
		assertFalse(standIn.isLabelMode());
	}
}
