/*
 * Defines a single-byte character set whose 256-entry table turns each byte value into one Java
 * char. A static initializer fills the table once, when the class loads. Bytes 0x01 to 0x7F map to
 * themselves, most of the upper half maps to code points in the U+0E00 range with a few others
 * mixed in, and slots with no char hold U+FFFD, the Unicode replacement character. The constructor
 * passes a name and an empty array to the ByteCharset superclass, then points the inherited
 * lookupTable field at this one static array, so every instance starts with the same table.
 */
package com.bixolon.printer.charset;

public class Thai14 extends ByteCharset {
	/**
	 * Indexed by the unsigned byte value 0 to 255; any index not assigned below, such as 0x00,
	 * keeps the default char value zero.
	 */
	private static final char [] lookup = new char [256];

	static {
		// Control codes 0x01 to 0x1F pass through unchanged, so byte 0x0A decodes to char 0x0A;
		// index 0x00 is never set here.
		lookup[0x01] = 0x01;
		lookup[0x02] = 0x02;
		lookup[0x03] = 0x03;
		lookup[0x04] = 0x04;
		lookup[0x05] = 0x05;
		lookup[0x06] = 0x06;
		lookup[0x07] = 0x07;
		lookup[0x08] = 0x08;
		lookup[0x09] = 0x09;
		lookup[0x0A] = 0x0A;
		lookup[0x0B] = 0x0B;
		lookup[0x0C] = 0x0C;
		lookup[0x0D] = 0x0D;
		lookup[0x0E] = 0x0E;
		lookup[0x0F] = 0x0F;
		lookup[0x10] = 0x10;
		lookup[0x11] = 0x11;
		lookup[0x12] = 0x12;
		lookup[0x13] = 0x13;
		lookup[0x14] = 0x14;
		lookup[0x15] = 0x15;
		lookup[0x16] = 0x16;
		lookup[0x17] = 0x17;
		lookup[0x18] = 0x18;
		lookup[0x19] = 0x19;
		lookup[0x1A] = 0x1A;
		lookup[0x1B] = 0x1B;
		lookup[0x1C] = 0x1C;
		lookup[0x1D] = 0x1D;
		lookup[0x1E] = 0x1E;
		lookup[0x1F] = 0x1F;
		// From 0x20 to 0x7E each byte maps to the printable char with the same value, e.g. 0x41
		// decodes to 'A'.
		lookup[0x20] = ' ';
		lookup[0x21] = '!';	// !
		lookup[0x22] = '"';	// "
		lookup[0x23] = '#';	// #
		lookup[0x24] = '$';	// $
		lookup[0x25] = '%';	// %
		lookup[0x26] = '&';	// &
		lookup[0x27] = '\'';// '
		lookup[0x28] = '(';	// (
		lookup[0x29] = ')';	// )
		lookup[0x2A] = '*';	// *
		lookup[0x2B] = '+';	// +
		lookup[0x2C] = ',';	// ,
		lookup[0x2D] = '-';	// -
		lookup[0x2E] = '.';	// .
		lookup[0x2F] = '/';	// /
		lookup[0x30] = '0';	// 0
		lookup[0x31] = '1';	// 1
		lookup[0x32] = '2';	// 2
		lookup[0x33] = '3';	// 3
		lookup[0x34] = '4';	// 4
		lookup[0x35] = '5';	// 5
		lookup[0x36] = '6';	// 6
		lookup[0x37] = '7';	// 7
		lookup[0x38] = '8';	// 8
		lookup[0x39] = '9';	// 9
		lookup[0x3A] = ':';
		lookup[0x3B] = ';';
		lookup[0x3C] = '<';
		lookup[0x3D] = '=';	// =
		lookup[0x3E] = '>';
		lookup[0x3F] = '?';
		lookup[0x40] = '@';	// @
		lookup[0x41] = 'A';	// A
		lookup[0x42] = 'B';	// B
		lookup[0x43] = 'C';	// C
		lookup[0x44] = 'D';	// D
		lookup[0x45] = 'E';	// E
		lookup[0x46] = 'F';	// F
		lookup[0x47] = 'G';	// G
		lookup[0x48] = 'H';	// H
		lookup[0x49] = 'I';	// I
		lookup[0x4A] = 'J';	// J
		lookup[0x4B] = 'K';	// K
		lookup[0x4C] = 'L';	// L
		lookup[0x4D] = 'M';	// M
		lookup[0x4E] = 'N';	// N
		lookup[0x4F] = 'O';	// O
		lookup[0x50] = 'P';	// P
		lookup[0x51] = 'Q';	// Q
		lookup[0x52] = 'R';	// R
		lookup[0x53] = 'S';	// S
		lookup[0x54] = 'T';	// T
		lookup[0x55] = 'U';	// U
		lookup[0x56] = 'V';	// V
		lookup[0x57] = 'W';	// W
		lookup[0x58] = 'X';	// X
		lookup[0x59] = 'Y';	// Y
		lookup[0x5A] = 'Z';
		lookup[0x5B] = '[';
		lookup[0x5C] = '\\';
		lookup[0x5D] = ']';
		lookup[0x5E] = '^';
		lookup[0x5F] = '_';
		lookup[0x60] = '`';
		lookup[0x61] = 'a';
		lookup[0x62] = 'b';
		lookup[0x63] = 'c';
		lookup[0x64] = 'd';
		lookup[0x65] = 'e';
		lookup[0x66] = 'f';
		lookup[0x67] = 'g';
		lookup[0x68] = 'h';
		lookup[0x69] = 'i';
		lookup[0x6A] = 'j';
		lookup[0x6B] = 'k';
		lookup[0x6C] = 'l';
		lookup[0x6D] = 'm';
		lookup[0x6E] = 'n';
		lookup[0x6F] = 'o';
		lookup[0x70] = 'p';
		lookup[0x71] = 'q';
		lookup[0x72] = 'r';
		lookup[0x73] = 's';
		lookup[0x74] = 't';
		lookup[0x75] = 'u';
		lookup[0x76] = 'v';
		lookup[0x77] = 'w';
		lookup[0x78] = 'x';
		lookup[0x79] = 'y';
		lookup[0x7A] = 'z';
		lookup[0x7B] = '{';
		lookup[0x7C] = '|';
		lookup[0x7D] = '}';
		lookup[0x7E] = '~';
		// 0x7F also maps to itself, which closes the identity run covering 0x01 to 0x7F.
		lookup[0x7F] = 0x7F;
		// The upper half is laid out in groups of eight bytes: within a group, one byte further
		// moves the code point up by 0x10, and the next group moves it up by one, e.g. 0x8A gives
		// U+0E01, 0x8B gives U+0E11, then 0x92 gives U+0E02.
		lookup[0x80] = '\u2552';
		// U+FFFD marks a byte value that has no char in this table, so decoding such a byte yields
		// the replacement character instead of a gap.
		lookup[0x81] = 0xFFFD;
		lookup[0x82] = 0xFFFD;
		lookup[0x83] = '\u0E10';
		lookup[0x84] = '\u0E20';
		lookup[0x85] = '\u0E30';
		lookup[0x86] = '\u0E40';
		lookup[0x87] = '\u0E50';
		lookup[0x88] = '\u221A';
		lookup[0x89] = 0xFFFD;
		lookup[0x8A] = '\u0E01';
		lookup[0x8B] = '\u0E11';
		lookup[0x8C] = '\u0E21';
		lookup[0x8D] = '\u0E31';
		lookup[0x8E] = '\u0E41';
		lookup[0x8F] = '\u0E51';
		lookup[0x90] = '\u0414';
		lookup[0x91] = 0xFFFD;
		lookup[0x92] = '\u0E02';
		lookup[0x93] = '\u0E12';
		lookup[0x94] = '\u0E22';
		lookup[0x95] = '\u0E32';
		lookup[0x96] = '\u0E42';
		lookup[0x97] = '\u0E52';
		lookup[0x98] = '\u2550';
		// This is the same char as 0x85, so two byte values decode to U+0E30 and the table is not
		// one-to-one.
		lookup[0x99] = '\u0E30';
		lookup[0x9A] = '\u0E03';
		lookup[0x9B] = '\u0E13';
		lookup[0x9C] = '\u0E23';
		lookup[0x9D] = '\u0E33';
		lookup[0x9E] = '\u0E43';
		lookup[0x9F] = '\u0E53';
		lookup[0xA0] = '\u042B';
		lookup[0xA1] = 0xFFFD;
		lookup[0xA2] = '\u0E04';
		lookup[0xA3] = '\u0E14';
		lookup[0xA4] = '\u0E24';
		lookup[0xA5] = '\u0E34';
		lookup[0xA6] = '\u0E44';
		lookup[0xA7] = '\u0E54';
		lookup[0xA8] = '\u0434';
		lookup[0xA9] = 0xFFFD;
		lookup[0xAA] = '\u0E05';
		lookup[0xAB] = '\u0E15';
		lookup[0xAC] = '\u0E25';
		lookup[0xAD] = '\u0E35';
		lookup[0xAE] = '\u0E45';
		lookup[0xAF] = '\u0E55';
		lookup[0xB0] = '\u042C';
		lookup[0xB1] = 0xFFFD;
		lookup[0xB2] = '\u0E06';
		lookup[0xB3] = '\u0E16';
		lookup[0xB4] = '\u0E26';
		lookup[0xB5] = '\u0E36';
		lookup[0xB6] = '\u0E46';
		lookup[0xB7] = '\u0E56';
		lookup[0xB8] = '\u0433';
		lookup[0xB9] = 0xFFFD;
		lookup[0xBA] = '\u0E07';
		lookup[0xBB] = '\u0E17';
		lookup[0xBC] = '\u0E27';
		lookup[0xBD] = '\u0E37';
		lookup[0xBE] = '\u0E47';
		lookup[0xBF] = '\u0E57';
		lookup[0xC0] = '\u041C';
		lookup[0xC1] = 0xFFFD;
		lookup[0xC2] = '\u0E08';
		lookup[0xC3] = '\u0E18';
		lookup[0xC4] = '\u0E28';
		lookup[0xC5] = '\u0E38';
		lookup[0xC6] = '\u0E48';
		lookup[0xC7] = '\u0E58';
		lookup[0xC8] = '\u0424';
		lookup[0xC9] = 0xFFFD;
		lookup[0xCA] = '\u0E09';
		lookup[0xCB] = '\u0E19';
		lookup[0xCC] = '\u0E29';
		lookup[0xCD] = '\u0E39';
		lookup[0xCE] = '\u0E49';
		lookup[0xCF] = '\u0E59';
		lookup[0xD0] = 0xFFFD;
		lookup[0xD1] = 0xFFFD;
		lookup[0xD2] = '\u0E0A';
		lookup[0xD3] = '\u0E1A';
		lookup[0xD4] = '\u0E2A';
		lookup[0xD5] = '\u0E3A';
		lookup[0xD6] = '\u0E4A';
		lookup[0xD7] = '\u0E5A';
		// From here to 0xFF most groups fill only four of their eight slots with U+0Exx values and
		// leave the rest as U+FFFD.
		lookup[0xD8] = '\u258C';
		lookup[0xD9] = 0xFFFD;
		lookup[0xDA] = '\u0E0B';
		lookup[0xDB] = '\u0E1B';
		lookup[0xDC] = '\u0E2B';
		lookup[0xDD] = 0xFFFD;
		lookup[0xDE] = '\u0E4B';
		lookup[0xDF] = 0xFFFD;
		lookup[0xE0] = 0xFFFD;
		lookup[0xE1] = 0xFFFD;
		lookup[0xE2] = '\u0E0C';
		lookup[0xE3] = '\u0E1C';
		lookup[0xE4] = '\u0E2C';
		lookup[0xE5] = 0xFFFD;
		lookup[0xE6] = '\u0E4C';
		lookup[0xE7] = 0xFFFD;
		lookup[0xE8] = 0xFFFD;
		lookup[0xE9] = 0xFFFD;
		lookup[0xEA] = '\u0E0D';
		lookup[0xEB] = '\u0E1D';
		lookup[0xEC] = '\u0E2D';
		lookup[0xED] = 0xFFFD;
		lookup[0xEE] = '\u0E4D';
		lookup[0xEF] = 0xFFFD;
		lookup[0xF0] = 0xFFFD;
		lookup[0xF1] = 0xFFFD;
		lookup[0xF2] = '\u0E0E';
		lookup[0xF3] = '\u0E1E';
		lookup[0xF4] = '\u0E2E';
		lookup[0xF5] = 0xFFFD;
		lookup[0xF6] = '\u0E4E';
		lookup[0xF7] = 0xFFFD;
		lookup[0xF8] = 0xFFFD;
		// This decodes to U+0E40, the same char as 0x86.
		lookup[0xF9] = '\u0E40';
		lookup[0xFA] = '\u0E0F';
		lookup[0xFB] = '\u0E1F';
		lookup[0xFC] = '\u0E2F';
		lookup[0xFD] = 0xFFFD;
		lookup[0xFE] = '\u0E4F';
		lookup[0xFF] = 0xFFFD;
	}
	
	/**
	 * Builds a charset named Thai14, passing an empty array as the second superclass argument.
	 */
	public Thai14() {
		super("Thai14", new String[0]);
		// Assigns the shared static array itself, not a copy, so a write through lookupTable would
		// change the mapping for every Thai14 instance.
		lookupTable = lookup;
	}
}
