package com.bixolon.printer.property;

import com.bixolon.printer.charset.Farsi;
import com.bixolon.printer.charset.Thai11;
import com.bixolon.printer.charset.Thai14;
import com.bixolon.printer.charset.Thai16;
import com.bixolon.printer.charset.Thai18;
import com.bixolon.printer.charset.Thai42;

import java.nio.charset.Charset;

/**
 * Code pages: the charset each one encodes text with, and its memory switch setting. A code page
 * is stored in a memory switch as its number in eight binary digits, b1 the highest bit.
 */
public final class CodePageManager {
	private static final int UNSET = -1;

	private CodePageManager() {
	}

	/**
	 * Encodes text for the printer. An unset code page (-1) is the printer's power-on one, 437.
	 * Khmer has no charset here and is sent as 437; characters a charset lacks become '?'.
	 */
	public static byte[] getBytes(String text, int codePage) {
		return text.getBytes(getCharset(codePage));
	}

	static Charset getCharset(int codePage) {
		switch (codePage) {
		case 0x01: return Charset.forName("JIS_X0201");
		case 0x02: return Charset.forName("IBM850");
		case 0x03: return Charset.forName("IBM860");
		case 0x04: return Charset.forName("IBM863");
		case 0x05: return Charset.forName("IBM865");
		case 0x10: return Charset.forName("windows-1252");
		case 0x11: return Charset.forName("IBM866");
		case 0x12: return Charset.forName("IBM852");
		case 0x13: return Charset.forName("IBM00858");
		case 0x15: return Charset.forName("IBM862");
		case 0x16: return Charset.forName("IBM864");
		case 0x17: return new Thai42();
		case 0x18: return Charset.forName("windows-1253");
		case 0x19: return Charset.forName("windows-1254");
		case 0x1A: return Charset.forName("windows-1257");
		case 0x1B: return new Farsi();
		case 0x1C: return Charset.forName("windows-1251");
		case 0x1D: return Charset.forName("x-IBM737");
		case 0x1E: return Charset.forName("IBM775");
		case 0x1F: return new Thai14();
		case 0x21: return Charset.forName("windows-1255");
		case 0x22: return new Thai11();
		case 0x23: return new Thai18();
		case 0x24: return Charset.forName("IBM855");
		case 0x25: return Charset.forName("IBM857");
		// 928 is ISO 8859-7 based
		case 0x26: return Charset.forName("ISO-8859-7");
		case 0x27: return new Thai16();
		case 0x28: return Charset.forName("windows-1256");
		case 0x29: return Charset.forName("windows-1258");
		case 0x2F: return Charset.forName("windows-1250");
		case 0x7C: return Charset.forName("EUC-KR");
		case 0x7D: return Charset.forName("Big5");
		case 0x7E: return Charset.forName("GB2312");
		case 0x7F: return Charset.forName("Shift_JIS");
		case UNSET:
		default:
			return Charset.forName("IBM437");
		}
	}

	/**
	 * @return a, b1..b8 for GS ( E fn 3: switch 2 for a single-byte code page, switch 4 for a
	 *         double-byte one
	 */
	public static byte[] getCodePageCommand(int codePage, boolean isDoubleByte) {
		byte[] command = new byte[9];
		command[0] = (byte) (isDoubleByte ? 4 : 2);
		for (int i = 0; i < 8; i++) {
			command[i + 1] = (byte) (((codePage >> (7 - i)) & 1) == 1 ? '1' : '0');
		}
		return command;
	}

	/**
	 * @param memorySwitch b1..b8 of memory switch 2
	 * @return the name of the code page set there, e.g. "CODE_PAGE_437_USA"
	 */
	public static String getSingleByteCodePageName(byte[] memorySwitch) {
		int codePage = 0;
		for (int i = 0; i < 8; i++) {
			codePage = (codePage << 1) | (memorySwitch[i] == '1' ? 1 : 0);
		}

		switch (codePage) {
		case 0x00: return "CODE_PAGE_437_USA";
		case 0x01: return "CODE_PAGE_KATAKANA";
		case 0x02: return "CODE_PAGE_850_MULTILINGUAL";
		case 0x03: return "CODE_PAGE_860_PORTUGUESE";
		case 0x04: return "CODE_PAGE_863_CANADIAN_FRENCH";
		case 0x05: return "CODE_PAGE_865_NORDIC";
		case 0x10: return "CODE_PAGE_1252_LATIN1";
		case 0x11: return "CODE_PAGE_866_CYRILLIC2";
		case 0x12: return "CODE_PAGE_852_LATIN2";
		case 0x13: return "CODE_PAGE_858_EURO";
		case 0x15: return "CODE_PAGE_862_HEBREW_DOS_CODE";
		case 0x16: return "CODE_PAGE_864_ARABIC";
		case 0x17: return "CODE_PAGE_THAI42";
		case 0x18: return "CODE_PAGE_1253_GREEK";
		case 0x19: return "CODE_PAGE_1254_TURKISH";
		case 0x1A: return "CODE_PAGE_1257_BALTIC";
		case 0x1B: return "CODE_PAGE_FARSI";
		case 0x1C: return "CODE_PAGE_1251_CYRILLIC";
		case 0x1D: return "CODE_PAGE_737_GREEK";
		case 0x1E: return "CODE_PAGE_775_BALTIC";
		case 0x1F: return "CODE_PAGE_THAI14";
		case 0x21: return "CODE_PAGE_1255_HEBREW_NEW_CODE";
		case 0x22: return "CODE_PAGE_THAI11";
		case 0x23: return "CODE_PAGE_THAI18";
		case 0x24: return "CODE_PAGE_855_CYRILLIC";
		case 0x25: return "CODE_PAGE_857_TURKISH";
		case 0x26: return "CODE_PAGE_928_GREEK";
		case 0x27: return "CODE_PAGE_THAI16";
		case 0x28: return "CODE_PAGE_1256_ARABIC";
		case 0x29: return "CODE_PAGE_1258_VIETNAM";
		case 0x2A: return "CODE_PAGE_KHMER_CAMBODIA";
		case 0x2F: return "CODE_PAGE_1250_CZECH";
		default: return "UNKNOWN";
		}
	}
}
