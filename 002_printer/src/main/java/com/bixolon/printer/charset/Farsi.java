/*
 * Builds a fixed 256-entry table that turns each byte value from 0 to 255 into a char, and hands
 * it to the ByteCharset base class by assigning the inherited lookupTable field. The static
 * initializer fills the array once, when the class is initialized, so the table is complete before
 * the constructor can run. Every instance then refers to that one shared array rather than a copy.
 * Entries 0 to 127 map a byte to the equal char value, while 128 to 255 hold the set-specific
 * values written out below.
 */
package com.bixolon.printer.charset;

/**
 * The only state this subclass supplies is the table and the name passed up; it declares no
 * methods of its own.
 */
public class Farsi extends ByteCharset {
	/**
	 * Indexed by an unsigned byte value, so valid indices run from 0 to 255. Any index outside
	 * that range throws ArrayIndexOutOfBoundsException, for example a signed Java byte of -128
	 * that has not been masked with 0xff. Being static and final fixes the reference once, but the
	 * array contents stay writable.
	 */
	private final static char[] lookup;
	static {
		// Java zero-fills a new char array, and index 0 is never assigned below. So byte 0 maps to
		// char 0, which keeps the identity run unbroken from 0 through 127.
		lookup = new char[256];
		// Entries 1 to 127 each store their own index, so the lower half passes bytes straight
		// through; for example, byte 0x41 (65) yields char 0x0041.
		lookup[1] = 0x0001;
		lookup[2] = 0x0002;
		lookup[3] = 0x0003;
		lookup[4] = 0x0004;
		lookup[5] = 0x0005;
		lookup[6] = 0x0006;
		lookup[7] = 0x0007;
		lookup[8] = 0x0008;
		lookup[9] = 0x0009;
		lookup[10] = 0x000a;
		lookup[11] = 0x000b;
		lookup[12] = 0x000c;
		lookup[13] = 0x000d;
		lookup[14] = 0x000e;
		lookup[15] = 0x000f;
		lookup[16] = 0x0010;
		lookup[17] = 0x0011;
		lookup[18] = 0x0012;
		lookup[19] = 0x0013;
		lookup[20] = 0x0014;
		lookup[21] = 0x0015;
		lookup[22] = 0x0016;
		lookup[23] = 0x0017;
		lookup[24] = 0x0018;
		lookup[25] = 0x0019;
		lookup[26] = 0x001a;
		lookup[27] = 0x001b;
		lookup[28] = 0x001c;
		lookup[29] = 0x001d;
		lookup[30] = 0x001e;
		lookup[31] = 0x001f;
		lookup[32] = 0x0020;
		lookup[33] = 0x0021;
		lookup[34] = 0x0022;
		lookup[35] = 0x0023;
		lookup[36] = 0x0024;
		lookup[37] = 0x0025;
		lookup[38] = 0x0026;
		lookup[39] = 0x0027;
		lookup[40] = 0x0028;
		lookup[41] = 0x0029;
		lookup[42] = 0x002a;
		lookup[43] = 0x002b;
		lookup[44] = 0x002c;
		lookup[45] = 0x002d;
		lookup[46] = 0x002e;
		lookup[47] = 0x002f;
		lookup[48] = 0x0030;
		lookup[49] = 0x0031;
		lookup[50] = 0x0032;
		lookup[51] = 0x0033;
		lookup[52] = 0x0034;
		lookup[53] = 0x0035;
		lookup[54] = 0x0036;
		lookup[55] = 0x0037;
		lookup[56] = 0x0038;
		lookup[57] = 0x0039;
		lookup[58] = 0x003a;
		lookup[59] = 0x003b;
		lookup[60] = 0x003c;
		lookup[61] = 0x003d;
		lookup[62] = 0x003e;
		lookup[63] = 0x003f;
		lookup[64] = 0x0040;
		lookup[65] = 0x0041;
		lookup[66] = 0x0042;
		lookup[67] = 0x0043;
		lookup[68] = 0x0044;
		lookup[69] = 0x0045;
		lookup[70] = 0x0046;
		lookup[71] = 0x0047;
		lookup[72] = 0x0048;
		lookup[73] = 0x0049;
		lookup[74] = 0x004a;
		lookup[75] = 0x004b;
		lookup[76] = 0x004c;
		lookup[77] = 0x004d;
		lookup[78] = 0x004e;
		lookup[79] = 0x004f;
		lookup[80] = 0x0050;
		lookup[81] = 0x0051;
		lookup[82] = 0x0052;
		lookup[83] = 0x0053;
		lookup[84] = 0x0054;
		lookup[85] = 0x0055;
		lookup[86] = 0x0056;
		lookup[87] = 0x0057;
		lookup[88] = 0x0058;
		lookup[89] = 0x0059;
		lookup[90] = 0x005a;
		lookup[91] = 0x005b;
		lookup[92] = 0x005c;
		lookup[93] = 0x005d;
		lookup[94] = 0x005e;
		lookup[95] = 0x005f;
		lookup[96] = 0x0060;
		lookup[97] = 0x0061;
		lookup[98] = 0x0062;
		lookup[99] = 0x0063;
		lookup[100] = 0x0064;
		lookup[101] = 0x0065;
		lookup[102] = 0x0066;
		lookup[103] = 0x0067;
		lookup[104] = 0x0068;
		lookup[105] = 0x0069;
		lookup[106] = 0x006a;
		lookup[107] = 0x006b;
		lookup[108] = 0x006c;
		lookup[109] = 0x006d;
		lookup[110] = 0x006e;
		lookup[111] = 0x006f;
		lookup[112] = 0x0070;
		lookup[113] = 0x0071;
		lookup[114] = 0x0072;
		lookup[115] = 0x0073;
		lookup[116] = 0x0074;
		lookup[117] = 0x0075;
		lookup[118] = 0x0076;
		lookup[119] = 0x0077;
		lookup[120] = 0x0078;
		lookup[121] = 0x0079;
		lookup[122] = 0x007a;
		lookup[123] = 0x007b;
		lookup[124] = 0x007c;
		lookup[125] = 0x007d;
		lookup[126] = 0x007e;
		lookup[127] = 0x007f;
		// From 128 upward the values no longer follow the index. Each is an explicit char for this
		// set, and this array is the only place the mapping is defined.
		lookup[128] = 0x06f0;
		lookup[129] = 0x06f1;
		lookup[130] = 0x06f2;
		lookup[131] = 0x06f3;
		lookup[132] = 0x06f4;
		lookup[133] = 0x06f5;
		lookup[134] = 0x06f6;
		lookup[135] = 0x06f7;
		// 0x06f6 is stored here and also at index 134, so two different bytes give the same char.
		// The table is not one-to-one, and anything deriving a char-to-byte map from it must
		// choose one of the two bytes.
		lookup[136] = 0x06f8;
		lookup[137] = 0x06f9;
		lookup[138] = 0x060c;
		lookup[139] = 0x060d;
		lookup[140] = 0x061f;
		lookup[141] = 0xfe81;
		lookup[142] = 0x0643;
		lookup[143] = 0x06f6;
		lookup[144] = 0xfe8d;
		lookup[145] = 0xfe8e;
		lookup[146] = 0xfea9;
		lookup[147] = 0xfe8f;
		lookup[148] = 0xfead;
		lookup[149] = 0xfb56;
		lookup[150] = 0xfe95;
		lookup[151] = 0x062a;
		lookup[152] = 0xfe99;
		lookup[153] = 0x062b;
		lookup[154] = 0x062c;
		lookup[155] = 0xfe9f;
		lookup[156] = 0xfb7a;
		lookup[157] = 0xfb7c;
		lookup[158] = 0xfea1;
		lookup[159] = 0xfea3;
		lookup[160] = 0xfea5;
		lookup[161] = 0xfea7;
		lookup[162] = 0x2593;
		lookup[163] = 0xfeab;
		lookup[164] = 0x2524;
		lookup[165] = 0xfeaf;
		lookup[166] = 0xfb8a;
		lookup[167] = 0xfeb1;
		lookup[168] = 0xfeb3;
		lookup[169] = 0xfeb5;
		lookup[170] = 0xfeb7;
		lookup[171] = 0xfeb9;
		lookup[172] = 0xfebb;
		lookup[173] = 0xfebd;
		lookup[174] = 0xfebf;
		lookup[175] = 0xfec1;
		lookup[176] = 0x2591;
		lookup[177] = 0x2592;
		lookup[178] = 0x252c;
		lookup[179] = 0x2502;
		lookup[180] = 0x2500;
		lookup[181] = 0x2561;
		lookup[182] = 0x2562;
		lookup[183] = 0x2556;
		lookup[184] = 0x2555;
		lookup[185] = 0x2563;
		lookup[186] = 0x2551;
		lookup[187] = 0x2557;
		lookup[188] = 0x255d;
		lookup[189] = 0x255c;
		lookup[190] = 0x255b;
		lookup[191] = 0x2510;
		lookup[192] = 0x2514;
		lookup[193] = 0x2534;
		lookup[194] = 0x2565;
		lookup[195] = 0x251c;
		lookup[196] = 0x2558;
		lookup[197] = 0x253c;
		lookup[198] = 0x255e;
		lookup[199] = 0x255f;
		lookup[200] = 0x255a;
		lookup[201] = 0x2554;
		lookup[202] = 0x2569;
		lookup[203] = 0x2566;
		lookup[204] = 0x2560;
		lookup[205] = 0x2550;
		lookup[206] = 0x256c;
		lookup[207] = 0x2567;
		lookup[208] = 0x2568;
		lookup[209] = 0x2564;
		lookup[210] = 0xfeca;
		lookup[211] = 0x2559;
		lookup[212] = 0xfecb;
		lookup[213] = 0x2552;
		lookup[214] = 0x2553;
		lookup[215] = 0x256b;
		lookup[216] = 0x256a;
		lookup[217] = 0x2518;
		lookup[218] = 0x250c;
		lookup[219] = 0x2588;
		lookup[220] = 0x2584;
		lookup[221] = 0x258c;
		lookup[222] = 0x2590;
		lookup[223] = 0x2580;
		lookup[224] = 0xfec7;
		lookup[225] = 0xfec9;
		// 0xfffd recurs at indices 226, 242, 244, 247 and 255, so those five bytes all decode to
		// the same char.
		lookup[226] = 0xfffd;
		lookup[227] = 0xfecc;
		lookup[228] = 0xfee1;
		lookup[229] = 0xfecd;
		lookup[230] = 0xfece;
		lookup[231] = 0xfed0;
		lookup[232] = 0xfecf;
		lookup[233] = 0xfed1;
		lookup[234] = 0xfed3;
		lookup[235] = 0xfed5;
		lookup[236] = 0xfed7;
		lookup[237] = 0xfb8e;		
		lookup[238] = 0xfedb;
		lookup[239] = 0xfb92;
		lookup[240] = 0xfb94;
		lookup[241] = 0xfedd;
		lookup[242] = 0xfffd;
		lookup[243] = 0xfedf;
		lookup[244] = 0xfffd;
		lookup[245] = 0xfee3;
		lookup[246] = 0xfee5;
		lookup[247] = 0xfffd;
		lookup[248] = 0xfeed;
		lookup[249] = 0xfee9;
		lookup[250] = 0xfeec;
		lookup[251] = 0xfeeb;
		lookup[252] = 0xfbfd;
		lookup[253] = 0xfbfc;
		lookup[254] = 0x06a9;
		lookup[255] = 0xfffd;
	}
	
	/**
	 * Takes no arguments; it only names the set and installs the shared table, allocating nothing
	 * but the empty array passed up.
	 */
	public Farsi() {
		// super must run first, so the name "Farsi" and a zero-length String array reach
		// ByteCharset before lookupTable is set on the next line.
		super("Farsi", new String[0]);
		// Shares the static array by reference. Until this line runs, lookupTable does not point
		// at this table, so code running inside the ByteCharset constructor cannot see it. A write
		// through lookupTable on any instance would show up in every Farsi instance.
		lookupTable = lookup;
	}
}
