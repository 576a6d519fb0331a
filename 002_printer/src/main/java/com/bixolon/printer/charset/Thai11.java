/*
 * Holds a 256-entry char table indexed by byte value and installs it on each new instance through
 * ByteCharset's inherited lookupTable field. A static initializer fills the array once at class
 * initialization, before any constructor can run, and every Thai11 instance then shares that
 * single array. The lower half copies each byte to the same char value. The upper half is a
 * hand-written map in which many bytes share one value and most values follow a regular stepping
 * pattern.
 */
package com.bixolon.printer.charset;

/**
 * Declares no methods; it contributes only the name passed to super and the table below.
 */
public class Thai11 extends ByteCharset {
	/**
	 * Valid indices are 0 to 255, one per unsigned byte value. An unmasked signed byte such as
	 * -128 falls outside the array and throws ArrayIndexOutOfBoundsException. The final modifier
	 * fixes only the reference, not the contents.
	 */
	private final static char[] lookup;
	
	static {
		// The new array starts zero-filled, and index 0 is never written. So byte 0 yields char 0,
		// matching the identity mapping of the rest of the lower half.
		lookup = new char[256];
		// Indices 1 to 127 each hold their own value; for example, byte 0x30 (48) yields char
		// 0x0030.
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
		// 0xfffd recurs at many upper-half indices, including 128, 129, 137, 144 and 255, so every
		// such byte decodes to the same char.
		lookup[128] = 0xfffd;
		lookup[129] = 0xfffd;
		// 0x0e40 is stored here and again at 134, and 0x0e30 at 133 and 136. These pairs of bytes
		// collide, so reversing the table needs a rule for which byte wins.
		lookup[130] = 0x0e40;
		lookup[131] = 0x0e10;
		lookup[132] = 0x0e20;
		lookup[133] = 0x0e30;
		lookup[134] = 0x0e40;
		lookup[135] = 0x0e50;
		lookup[136] = 0x0e30;
		lookup[137] = 0xfffd;
		// Runs of up to six indices start every 8 bytes and climb in steps of 0x10, here 0x0e01,
		// 0x0e11, 0x0e21, 0x0e31, 0x0e41, 0x0e51. Each later run starts one higher, for example
		// 146 begins at 0x0e02. When editing an entry, check it against both its run and the
		// matching slot in neighbouring runs.
		lookup[138] = 0x0e01;
		lookup[139] = 0x0e11;
		lookup[140] = 0x0e21;
		lookup[141] = 0x0e31;
		lookup[142] = 0x0e41;
		lookup[143] = 0x0e51;
		lookup[144] = 0xfffd;
		lookup[145] = 0xfffd;
		lookup[146] = 0x0e02;
		lookup[147] = 0x0e12;
		lookup[148] = 0x0e22;
		lookup[149] = 0x0e32;
		lookup[150] = 0x0e42;
		lookup[151] = 0x0e52;
		lookup[152] = 0xfffd;
		lookup[153] = 0xfffd;
		lookup[154] = 0x0e03;
		lookup[155] = 0x0e13;
		lookup[156] = 0x0e23;
		lookup[157] = 0x0e33;
		lookup[158] = 0x0e43;
		lookup[159] = 0x0e53;
		lookup[160] = 0xfffd;
		lookup[161] = 0xfffd;
		lookup[162] = 0x0e04;
		lookup[163] = 0x0e14;
		lookup[164] = 0x0e24;
		lookup[165] = 0x0e34;
		lookup[166] = 0x0e44;
		lookup[167] = 0x0e54;
		lookup[168] = 0xfffd;
		lookup[169] = 0xfffd;
		lookup[170] = 0x0e05;
		lookup[171] = 0x0e15;
		lookup[172] = 0x0e25;
		lookup[173] = 0x0e35;
		lookup[174] = 0x0e45;
		lookup[175] = 0x0e55;
		lookup[176] = 0xfffd;
		lookup[177] = 0xfffd;
		lookup[178] = 0x0e06;
		lookup[179] = 0x0e16;
		lookup[180] = 0x0e26;
		lookup[181] = 0x0e36;
		lookup[182] = 0x0e46;
		lookup[183] = 0x0e56;
		lookup[184] = 0xfffd;
		lookup[185] = 0xfffd;
		lookup[186] = 0x0e07;
		lookup[187] = 0x0e17;
		lookup[188] = 0x0e27;
		lookup[189] = 0x0e37;
		lookup[190] = 0x0e47;
		lookup[191] = 0x0e57;
		lookup[192] = 0xfffd;
		lookup[193] = 0xfffd;
		lookup[194] = 0x0e08;
		lookup[195] = 0x0e18;
		lookup[196] = 0x0e28;
		lookup[197] = 0x0e38;
		lookup[198] = 0x0e48;
		lookup[199] = 0x0e58;
		lookup[200] = 0xfffd;
		// Some entries in this region lie outside the 0x0e00 range the runs use, such as 0x2552
		// here and 0x221a at 209.
		lookup[201] = 0x2552;
		lookup[202] = 0x0e09;
		lookup[203] = 0x0e19;
		lookup[204] = 0x0e29;
		lookup[205] = 0x0e39;
		lookup[206] = 0x0e49;
		lookup[207] = 0x0e59;
		lookup[208] = 0xfffd;
		lookup[209] = 0x221a;
		lookup[210] = 0x0e0a;
		lookup[211] = 0x0e1a;
		lookup[212] = 0x0e2a;
		lookup[213] = 0x0e3a;
		lookup[214] = 0x0e4a;
		lookup[215] = 0x0e5a;
		lookup[216] = 0xfffd;
		// 0x0414 here also sits outside the runs, as do 0x0434, 0x041c, 0x042b, 0x0424, 0x042c and
		// 0x0433 further on. Where one takes a run's slot, as at 221, 229 and 237, that run skips
		// a step.
		lookup[217] = 0x0414;
		lookup[218] = 0x0e0b;
		lookup[219] = 0x0e1b;
		lookup[220] = 0x0e2b;
		lookup[221] = 0x0434;
		lookup[222] = 0x0e4b;
		lookup[223] = 0x0e5b;
		lookup[224] = 0xfffd;
		lookup[225] = 0x2550;
		lookup[226] = 0x0e0c;
		lookup[227] = 0x0e1c;
		lookup[228] = 0x0e2c;
		lookup[229] = 0x041c;
		lookup[230] = 0x0e4c;
		lookup[231] = 0xfffd;
		lookup[232] = 0xfffd;
		lookup[233] = 0x042b;
		lookup[234] = 0x0e0d;
		lookup[235] = 0x0e1d;
		lookup[236] = 0x0e2d;
		lookup[237] = 0x0424;
		lookup[238] = 0x0e4d;
		lookup[239] = 0xfffd;
		lookup[240] = 0xfffd;
		lookup[241] = 0x042c;
		lookup[242] = 0x0e0e;
		lookup[243] = 0x0e1e;
		lookup[244] = 0x0e2e;
		lookup[245] = 0xfffd;
		lookup[246] = 0x0e4e;
		lookup[247] = 0xfffd;
		lookup[248] = 0xfffd;
		lookup[249] = 0x0433;
		lookup[250] = 0x0e0f;
		lookup[251] = 0x0e1f;
		lookup[252] = 0x0e2f;
		lookup[253] = 0x0e3f;
		lookup[254] = 0x0e4f;
		// Index 255, like 128 and 129, gives 0xfffd, so both ends of the upper half share that
		// value.
		lookup[255] = 0xfffd;
	}
	
	
	/**
	 * Takes no arguments; it passes the name up and attaches the already built table, creating
	 * nothing but an empty array.
	 */
	public Thai11() {
		// The super call must come first, so "Thai11" and a zero-length String array reach
		// ByteCharset before lookupTable is assigned below.
		super("Thai11", new String[0]);
		// Assigns the static array by reference, so all Thai11 instances see one table, and a
		// write through lookupTable on any of them changes it for all. Until this line runs, the
		// ByteCharset constructor cannot see this table through lookupTable.
		lookupTable = lookup;
	}
}
