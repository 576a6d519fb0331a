/*
 * Tests how code pages and fonts are chosen and encoded, and how speed and density are set. Some
 * models take the single-byte code page through a memory switch, others through a code page
 * command. A double-byte font is sent with its binary, and the library then asks for the code
 * page. The charset classes are checked byte by byte, and the code-page constants of
 * BixolonPrinter are found by reflection and checked both ways.
 */
package com.bixolon.printer;

import static com.bixolon.printer.BixolonPrinter.*;
import static org.junit.Assert.*;

import com.bixolon.printer.charset.ByteCharset;
import com.bixolon.printer.charset.Farsi;
import com.bixolon.printer.charset.Thai11;
import com.bixolon.printer.charset.Thai14;
import com.bixolon.printer.charset.Thai16;
import com.bixolon.printer.charset.Thai18;
import com.bixolon.printer.charset.Thai42;
import com.bixolon.printer.property.CodePageManager;
import com.bixolon.printer.utility.Command;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Arrays;

/** Code pages, fonts and charsets; print speed and density. */
public class CodePageTest extends PrinterTestCase {
	@Test
	public void singleByteCodePageByMemorySwitch() throws Exception {
		connect("SRP-350");
		printer.setSingleByteFont(CODE_PAGE_1252_LATIN1);
		assertEquals("CODE_PAGE_1252_LATIN1", messages.await(MESSAGE_WRITE, PROCESS_SET_SINGLE_BYTE_FONT).getData().getString(KEY_STRING_CODE_PAGE));
		assertEquals("00010000", standIn.memorySwitch(2));

		printer.printText("caf\u00e9", ALIGNMENT_LEFT, 0, 0, false);
		// The é is sent as the single byte 0xE9 right after "caf", encoded in the code page just
		// set.
		assertReceived("caf", 0xE9);
	}

	@Test
	public void singleByteCodePageByCommand() throws Exception {
		connect("SPP-R200");
		printer.setSingleByteFont(CODE_PAGE_THAI18);
		printer.printText("\u0e01", ALIGNMENT_LEFT, 0, 0, false);
		// On this model the code page goes out as a command with the code page number, and the
		// text after it is encoded in that page.
		assertReceived(Command.CHARACTER_CODE_PAGE, CODE_PAGE_THAI18);
		assertReceived(Command.CHARACTER_SIZE, 0, 138);
	}

	@Test
	public void doubleByteFontSendsItsBinary() throws Exception {
		connect("SRP-350");
		printer.setDoubleByteFont(DOUBLE_BYTE_FONT_KS5601);
		messages.await(MESSAGE_WRITE, PROCESS_SET_DOUBLE_BYTE_FONT);
		assertReceived(Command.DOUBLE_BYTE_FONT);
		assertReceived("\ud55c\uad6d\uc5b4 \uc778\uc1c4\n".getBytes("EUC-KR"), Command.PRINTER_ID_CODE_PAGE);

		printer.printText("\ud55c", ALIGNMENT_LEFT, 0, 0, false);
		// The Hangul character arrives as its EUC-KR bytes right after CHARACTER_SIZE with 0.
		assertReceived(Command.CHARACTER_SIZE, 0, "\ud55c".getBytes("EUC-KR"));
	}

	@Test
	public void bsCodePage() throws Exception {
		connect("SRP-275");
		printer.setBsCodePage(CODE_PAGE_THAI18);
		// The BS code page goes out as function 3 with two bit strings, then function 2.
		assertReceived(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION3, "00100011", "00000000", Command.BS_MEMORY_SWITCH_SETTING_FUNCTION2);
		// the request has ended: a later memory switch reply starts no second write
		standIn.clearReceived();
		printer.executeDirectIo(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION4_8, false);
		messages.idleFor(500);
		assertEquals(StandInPrinter.hex(Command.BS_MEMORY_SWITCH_SETTING_FUNCTION4_8), StandInPrinter.hex(standIn.received()));
		printer.getBsCodePage();
		assertEquals("CODE_PAGE_THAI18", messages.await(MESSAGE_READ, PROCESS_GET_BS_CODE_PAGE).getData().getString(KEY_STRING_CODE_PAGE));
	}

	@Test
	public void everyCodePageEncodesAndNamesItself() throws Exception {
		// With code page -1, "Ü" encodes to the single byte 0x9A.
		assertArrayEquals(new byte[] { (byte) 0x9A }, CodePageManager.getBytes("\u00dc", -1));
		for (Field field : BixolonPrinter.class.getFields()) {
			String name = field.getName();
			if (name.startsWith("CODE_PAGE_") || name.startsWith("DOUBLE_BYTE_FONT_")) {
				// Each constant is read as a static byte field, so a constant of another type
				// would make getByte throw.
				int codePage = field.getByte(null);
				// Plain ASCII text must encode to the same bytes in every code page and
				// double-byte font.
				assertArrayEquals(name, "Receipt 1".getBytes(), CodePageManager.getBytes("Receipt 1", codePage));
				if (codePage < 0x7C) {
					// Below 0x7C, bytes 1 to 8 of the code page command must map back to the
					// constant's own name.
					byte[] command = CodePageManager.getCodePageCommand(codePage, false);
					assertEquals(name, CodePageManager.getSingleByteCodePageName(Arrays.copyOfRange(command, 1, 9)));
				}
			}
		}
	}

	@Test
	public void charsetTablesDecodeEveryByteAndEncodeBack() {
		assertArrayEquals(new byte[] { (byte) 0xBE }, "\u0e47".getBytes(new Thai11()));
		assertEquals("\u0e02", new String(new byte[] { (byte) 146 }, new Thai18()));
		for (ByteCharset charset : new ByteCharset[] { new Farsi(), new Thai11(), new Thai14(), new Thai16(), new Thai18(), new Thai42() }) {
			// Byte 0 is left out; bytes 1 to 255 are each decoded on their own.
			for (int b = 1; b < 256; b++) {
				String text = new String(new byte[] { (byte) b }, charset);
				// A byte that decodes to U+FFFD has no mapping and is skipped; every other byte
				// must come back to the same text after encoding and decoding again.
				if (!text.equals("\ufffd")) {
					assertEquals(charset + " " + b, text, new String(text.getBytes(charset), charset));
				}
			}
		}
	}

	@Test
	public void speedAndDensity() throws Exception {
		connect("SRP-350");
		printer.setPrintSpeed(PRINT_SPEED_HIGH);
		// Speed is set by writing memory switch function 3 with switch 1 and a bit string, then
		// function 2.
		assertReceived(Command.MEMORY_SWITCH_SETTING_FUNCTION3, 1, "01102222", Command.MEMORY_SWITCH_SETTING_FUNCTION2);
		printer.getPrintSpeed();
		assertEquals(PRINT_SPEED_HIGH, messages.await(MESSAGE_READ, PROCESS_GET_PRINT_SPEED).arg2);

		printer.setPrintDensity(PRINT_DENSITY_DARK);
		assertReceived(Command.MEMORY_SWITCH_SETTING_FUNCTION3, 1, "10102222", Command.MEMORY_SWITCH_SETTING_FUNCTION2);
		printer.getPrintDensity();
		assertEquals(PRINT_DENSITY_DARK, messages.await(MESSAGE_READ, PROCESS_GET_PRINT_DENSITY).arg2);
		// Speed is read again after the density write, to show that setting density left the speed
		// bits as they were.
		printer.getPrintSpeed();
		assertEquals(PRINT_SPEED_HIGH, messages.await(MESSAGE_READ, PROCESS_GET_PRINT_SPEED).arg2);
	}
}
